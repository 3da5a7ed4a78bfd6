/*
 * Runs one of several jobs chosen by action, with owner and value cast to the types that action
 * needs. An action paired with the wrong types fails with ClassCastException. Actions 7 and 8
 * update the health screen, and 9 pairs the device before posting a follow-up to the main thread.
 * Any other action checks which Android permissions a web page's capture request still lacks.
 */
package tasks;

import android.content.pm.PackageManager;
import android.util.Log;
import android.webkit.PermissionRequest;

import java.util.ArrayList;

import app.sync.HealthConnectUtil;
import app.sync.MainActivityTask;
import app.sync.WebChromeHandler;
import data.SyncResult;
import tech.fenvirel.nura.HealthSyncActivity;
import tech.fenvirel.nura.MainActivity;

/**
 * 7 shows a sync result, 8 a pairing failure, 9 links the app with a code, 10 answers a page's
 * camera/microphone request.
 */
public final class MessageRunnable implements Runnable {
    public final int action;
    public final Object owner;
    public final Object value;

    public MessageRunnable(int action, Object owner, Object value) {
        this.action = action;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public void run() {
        switch (action) {
            case 7 -> {
                HealthSyncActivity a = (HealthSyncActivity) owner;
                a.updateStatus(((SyncResult) value).message);
                // The sync button is enabled again only after the result text is shown.
                a.syncButton.setEnabled(true);
            }
            case 8 -> ((HealthSyncActivity) owner).updateStatus(
                    "Couldn't connect: " + ((Exception) value).getMessage());
            case 9 -> {
                // Runs on its own thread: pairing waits on the network.
                MainActivity a = (MainActivity) owner;
                try {
                    HealthConnectUtil.pairDevice(a, (String) value, true);
                    // The follow-up task goes through mainHandler so it runs on the main thread
                    // after pairing returns. If pairing throws, nothing is posted and the failure
                    // is only logged.
                    a.mainHandler.post(new MainActivityTask(a, 2));
                } catch (Exception e) {
                    Log.w("NuraLink", "link failed: " + e);
                }
            }
            default -> {
                MainActivity a = ((WebChromeHandler) owner).activity;
                PermissionRequest request = (PermissionRequest) value;
                // Collects only the permissions not yet granted. For example, a request for video
                // and audio with neither granted gives [CAMERA, RECORD_AUDIO].
                ArrayList<String> missing = new ArrayList<>();
                for (String resource : request.getResources()) {
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                            && a.checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                        missing.add("android.permission.CAMERA");
                    }
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                            && a.checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                        missing.add("android.permission.RECORD_AUDIO");
                    }
                }
                if (missing.isEmpty()) {
                    // With nothing missing, the page's request is granted at once.
                    a.grantPermissions(request);
                } else {
                    // Answered in onRequestPermissionsResult (code 12).
                    a.pendingPermissionRequest = request;
                    // The request is stored before asking, so it is there when the answer arrives;
                    // a second request made before then overwrites it.
                    a.requestPermissions(missing.toArray(new String[0]), 12);
                }
            }
        }
    }
}
