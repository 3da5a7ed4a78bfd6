/*
 * Two-step pairing. Action 0 calls pairDevice with the stored string as the pairing code. It then
 * posts to the activity's uiHandler either a new PairRunnable carrying the returned profile name
 * or a MessageRunnable wrapping the exception. Any other action shows the connected status and
 * checks permissions.
 */
package app.sync;

import android.os.Handler;

import tasks.MessageRunnable;
import tech.fenvirel.nura.HealthSyncActivity;

public final class PairRunnable implements Runnable {
        public final String profile;
        public final HealthSyncActivity activity;
        public PairRunnable(HealthSyncActivity a, String profile, int action) {
            this.activity = a;
            this.profile = profile;
            this.action = action;
        }

        public final int action;

        @Override
        public final void run() {
            final String p = profile;
            final HealthSyncActivity a = activity;
            switch (action) {
                case 0:
                final Handler ui = a.uiHandler;
                try {
                    String result = HealthConnectUtil.pairDevice(a, p, false);
                    // The follow-up reuses the profile field for the returned profile name and
                    // runs with action 1.
                    ui.post(new PairRunnable(a, result, 1));
                } catch (Exception e) {
                    ui.post(new MessageRunnable(8, a, e));
                }
                break;
                default:
                // An empty profile gives "Connected."; otherwise the name is appended after "for".
                a.updateStatus("Connected" + (p.isEmpty() ? "" : " for " + p) + ".");
                a.checkPermissions();
                break;
            }
        }
}
