/*
 * Acts on a Health Connect permission check. When access is granted, every action starts a sync.
 * Otherwise action 0 opens the Health Connect permission screen with request code 72, and other
 * actions only tell the user to try again.
 */
package app.sync;

import tech.fenvirel.nura.HcJetpack;
import tech.fenvirel.nura.HealthSyncActivity;

public final class PermissionRunnable implements Runnable {
        public PermissionRunnable(HealthSyncActivity a, boolean granted, int action) {
            this.activity = a;
            this.granted = granted;
            this.action = action;
        }

        public final int action;
        public final HealthSyncActivity activity;
        public final boolean granted;

        @Override
        public final void run() {
            final HealthSyncActivity activity = this.activity;
            switch (action) {
                case 0:
                if (granted) {
                    activity.syncNow();
                } else {
                    try {
                        // A failure to launch the permission screen is shown as a status message
                        // instead of propagating.
                        activity.startActivityForResult(HcJetpack.permissionIntent(activity), 72);
                    } catch (Exception e) {
                        activity.updateStatus("Couldn't open Health Connect: " + e.getMessage());
                    }
                }
                break;
                default:
                if (granted) {
                    activity.syncNow();
                } else {
                    activity.updateStatus("No access granted. Tap “Sync now” to try again.");
                }
            }
        }
}
