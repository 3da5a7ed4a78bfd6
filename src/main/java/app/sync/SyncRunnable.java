/*
 * Background steps of the sync screen, each posting its follow-up to the activity's uiHandler.
 * Action 0 checks permissions and posts a PermissionRunnable with action 1, which syncs or reports
 * missing access. Any other unlisted action posts action 0, which instead opens the permission
 * screen. Action 1 runs a 30-day sync, schedules HealthSyncWorker on success, and posts the
 * result.
 */
package app.sync;

import data.SyncResult;
import tasks.MessageRunnable;
import tech.fenvirel.nura.HcJetpack;
import tech.fenvirel.nura.HealthSyncActivity;
import tech.fenvirel.nura.HealthSyncWorker;

public final class SyncRunnable implements Runnable {
        public SyncRunnable(HealthSyncActivity a, int i) {
            this.activity = a; this.action = i;
        }

        public final int action;
        public final HealthSyncActivity activity;

        @Override
        public final void run() {
            final HealthSyncActivity a = activity;
            switch (action) {
                case 0:
                boolean granted = false;
                // Any exception while checking counts as not granted.
                try { granted = HcJetpack.hasPermissions(a); } catch (Exception ignored) {}
                a.uiHandler.post(new PermissionRunnable(a, granted, 1));
                break;
                case 1:
                SyncResult result2 = HealthConnectUtil.syncHealthData(a, 30);
                // The worker is scheduled only after a successful sync.
                if (result2.success) HealthSyncWorker.schedule(a);
                // The result is posted whether or not the sync succeeded.
                a.uiHandler.post(new MessageRunnable(7, a, result2));
                break;
                default:
                boolean granted2 = false;
                try {
                    granted2 = HcJetpack.hasPermissions(a);
                } catch (Exception ignored) {
                }
                a.uiHandler.post(new PermissionRunnable(a, granted2, 0));
                break;
            }
        }
}
