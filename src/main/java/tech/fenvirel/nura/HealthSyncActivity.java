/*
 * Builds its layout in code and shows pairing and sync status read from SecureStorage, whose
 * token, profile, last_sync and last_status entries drive the text and decide which buttons are
 * visible. Work starts on new threads, through PairRunnable for a nura deep link that carries a
 * code and through SyncRunnable for syncs, while button taps go to ActionClickListener with a
 * number argument. checkPermissions chooses between a Health Connect status check below API 34 and
 * runtime permission requests from API 34 on, and the permission results come back through
 * onRequestPermissionsResult.
 */
package tech.fenvirel.nura;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import storage.SecureStorage;
import sync.ActionClickListener;
import app.sync.HealthConnectUtil;
import app.sync.PairRunnable;
import app.sync.SyncRunnable;

/**
 * Status and sync screen for Health Connect. Handles nura:// deep links that
 * carry a pairing {@code code}; pairing and syncing run on background threads.
 */
public class HealthSyncActivity extends Activity {

    public TextView descriptionView;
    public TextView statusView;
    public Button disconnectButton;

    public Button syncButton;
    /**
     * Stays null when SecureStorage construction fails in onCreate; onNewIntent checks this before
     * handling links.
     */
    public SecureStorage secureStore;

    /**
     * Tied to the main looper, so anything posted to it runs on the UI thread.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());

    public final Button createButton(LinearLayout container, boolean primary) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setTextSize(16f);
        button.setBackgroundColor(Color.parseColor(primary ? "#FC4C02" : "#F1F1F4"));
        button.setTextColor(primary ? Color.WHITE : Color.parseColor("#1B1B1F"));
        // Height and top margin are 52 and 12 density-independent pixels; at density 2.0 that
        // gives 104 and 24 pixels.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (52 * getResources().getDisplayMetrics().density));
        params.topMargin = (int) (12 * getResources().getDisplayMetrics().density);
        container.addView(button, params);
        return button;
    }


    public final void updateStatus(String message) {
        // A stored token is what counts as paired; without one, both action buttons are hidden.
        boolean paired = secureStore.prefs.getString("token", null) != null;
        StringBuilder text = new StringBuilder();
        if (message != null) text.append(message).append("\n\n");
        if (!paired) {
            text.append("Not connected. In Nura open Profile → Activity & connected apps and tap “Create pairing code”.");
        } else {
            // The profile name is added only when it is stored and non-empty.
            text.append("Connected").append(
                    secureStore.prefs.getString("profile", null) != null
                            && !secureStore.prefs.getString("profile", null).isEmpty()
                            ? " for " + secureStore.prefs.getString("profile", null) : "").append(".\n");
            // A last_sync of 0 means no sync has happened; any other value is shown as relative
            // time at minute resolution.
            long lastSync = secureStore.prefs.getLong("last_sync", 0);
            text.append(lastSync == 0 ? "Not synced yet."
                    : "Last sync: " + android.text.format.DateUtils
                            .getRelativeTimeSpanString(lastSync, System.currentTimeMillis(),
                                    DateUtils.MINUTE_IN_MILLIS));
            if (secureStore.prefs.getString("last_status", null) != null)
                text.append("\n").append(secureStore.prefs.getString("last_status", null));
        }
        statusView.setText(text.toString());

        syncButton.setVisibility(paired ? View.VISIBLE : View.GONE);
        disconnectButton.setVisibility(paired ? View.VISIBLE : View.GONE);
        // Text and listeners are set again on every call, which restores the sync button after
        // checkPermissions repurposed it for installing or updating Health Connect.
        syncButton.setText("Sync now" );
        syncButton.setOnClickListener(new ActionClickListener(this, 0));

        disconnectButton.setText("Disconnect this phone");
        disconnectButton.setOnClickListener(new ActionClickListener(this, 1));
    }

    public final void checkPermissions() {
        // Below API 34 only the Health Connect status is checked: status 3 starts SyncRunnable
        // with 2, and any other status shows install or update text and points the sync button at
        // ActionClickListener with 2.
        if (Build.VERSION.SDK_INT < 34) {
            int status = HcJetpack.status(this);
            if (status == 3) {
                new Thread(new SyncRunnable(this, 2)).start();
                return;
            }
            updateStatus(status == 2
                    ? "Health Connect needs an update before Nura can read from it."
                    : "Install Health Connect (a free Google app) so Nura can read your steps and workouts.");
            syncButton.setVisibility(View.VISIBLE);
            syncButton.setText(status == 2 ? "Update Health Connect" : "Get Health Connect");
            syncButton.setOnClickListener(new ActionClickListener(this, 2));
            return;
        }

        var missing = new ArrayList<String>();
        // From API 34 on, each read permission and the background-read permission is checked at
        // runtime; sync starts only when none is missing, otherwise the missing ones are requested
        // with code 71.
        for (String p : HealthConnectUtil.READ_PERMISSIONS) {
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        if (checkSelfPermission("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND")
                != PackageManager.PERMISSION_GRANTED) {
            missing.add("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND");
        }
        if (missing.isEmpty()) syncNow();
        else requestPermissions(missing.toArray(new String[0]), 71);
    }

    public final void syncNow() {
        statusView.setText("Syncing…");
        // Disabling the button stops further taps from starting more sync threads.
        syncButton.setEnabled(false);
        new Thread(new SyncRunnable(this, 1)).start();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        var root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(Color.WHITE);
        // 24 density-independent pixels of padding, doubled at the top.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad * 2, pad, pad);

        var title = new TextView(this);
        title.setText("Nura · Health Connect");
        title.setTextSize(24f);
        title.setTextColor(Color.parseColor("#1B1B1F"));
        title.setTypeface(null, Typeface.BOLD);
        root.addView(title);

        descriptionView = new TextView(this);
        descriptionView.setTextSize(14f);
        descriptionView.setTextColor(Color.parseColor("#5B5B66"));
        descriptionView.setPadding(0, pad / 2, 0, pad / 2);
        descriptionView.setText("Nura reads your steps, active calories, workouts and weight from Health Connect to show them in the app. It never writes to Health Connect, and you can disconnect at any time. Your data is sent only to your Nura account and is covered by our privacy policy at app.example/privacy.");
        root.addView(descriptionView);

        statusView = new TextView(this);
        statusView.setTextSize(16f);
        statusView.setTextColor(Color.parseColor("#1B1B1F"));
        statusView.setPadding(0, pad / 2, 0, pad / 2);
        root.addView(statusView);

        syncButton = createButton(root, true);
        disconnectButton = createButton(root, false);
        setContentView(root);

        try {
            // If SecureStorage cannot be created, the screen shows an error, hides both buttons
            // and returns before handleIntent, leaving secureStore null.
            secureStore = new SecureStorage(this);
        } catch (Exception e) {
            statusView.setText("Secure storage is unavailable on this phone.");
            syncButton.setVisibility(View.GONE);
            disconnectButton.setVisibility(View.GONE);
            return;
        }
        handleIntent(getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent.
        setIntent(intent);
        if (secureStore != null) handleIntent(intent);
    }

    public final void handleIntent(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        // A code is taken only from the code query parameter of a nura-scheme URI; an empty or
        // absent code falls back to the plain status view.
        String code = data != null && "nura".equals(data.getScheme())
                ? data.getQueryParameter("code") : null;
        if (code != null && !code.isEmpty()) {
            statusView.setText("Connecting…");
            // Buttons stay hidden while PairRunnable runs off the main thread.
            syncButton.setVisibility(View.GONE);
            disconnectButton.setVisibility(View.GONE);
            new Thread(new PairRunnable(this, code, 0)).start();
        } else {
            updateStatus(null);
        }
    }
    


    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data
    ) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 72 starts SyncRunnable with 0; other results are ignored.
        if (requestCode != 72 ) return;
        new Thread(new SyncRunnable(this, 0)).start();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 71) return;
        // Passes when at least one read permission is granted, not all of them, and the background
        // permission is not considered. Example: steps granted and the rest denied still starts
        // syncNow.
        boolean ok = false;
        for (String p : HealthConnectUtil.READ_PERMISSIONS) {
            if (checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED) ok = true;
        }
        if (ok) syncNow();
        else updateStatus("No access granted. Tap “Sync now” to try again.");
    }
}
