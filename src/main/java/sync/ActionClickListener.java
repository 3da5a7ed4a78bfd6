/*
 * Handles the health screen's buttons, one listener per button, choosing the work by its action
 * number. 0 starts the permission check, 1 undoes the health pairing, and any other value opens
 * the store page for the Health Connect provider.
 */
package sync;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import tech.fenvirel.nura.HcJetpack;
import tech.fenvirel.nura.HealthSyncActivity;
import tech.fenvirel.nura.HealthSyncWorker;

/** The health screen's buttons: 0 Sync now, 1 Disconnect, 2 get or update Health Connect. */
public final class ActionClickListener implements View.OnClickListener {
    public final HealthSyncActivity activity;
    public final int action;

    public ActionClickListener(HealthSyncActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        HealthSyncActivity a = activity;
        switch (action) {
            case 0 -> a.checkPermissions();
            case 1 -> {
                // Disconnect forgets the pairing, stops the background sync worker and reports the
                // change. The reminder token under "rtoken" stays, because clearPairing does not
                // remove it.
                a.secureStore.clearPairing();
                HealthSyncWorker.cancel(a);
                a.updateStatus("Disconnected.");
            }
            default -> {
                try {
                    a.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + HcJetpack.PROVIDER)));
                } catch (ActivityNotFoundException e) {
                    // With no app to handle the market: link, a short toast is shown and the click
                    // does not crash.
                    Toast.makeText(a, "No app found to open that", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
