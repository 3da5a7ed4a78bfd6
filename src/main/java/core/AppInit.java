/*
 * Sets up reminder polling in two ways: init schedules the periodic ReminderWorker and then arms a
 * one-shot alarm through refresh. refresh and clear rebuild the same PendingIntent (same action,
 * target and request code 0), so the system treats them as one alarm. A new set replaces the
 * pending alarm, and clear cancels it.
 */
package core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import storage.SecureStorage;
import tech.fenvirel.nura.ReminderReceiver;
import tech.fenvirel.nura.ReminderWorker;

/** Starts the reminder polling: the periodic worker and the reminder alarm. */
public final class AppInit {
    public static final String REMINDER_ALARM = "tech.fenvirel.nura.REMINDER_ALARM";
    /**
     * Fifteen minutes: 15 × 60,000 = 900,000 ms.
     */
    private static final long INTERVAL_MS = 15 * 60_000L;

    private AppInit() {}

    public static void init(Context context) {
        ReminderWorker.schedule(context);
        refresh(context);
    }

    /** Arms the next reminder alarm, only while this phone is linked. */
    public static void refresh(Context context) {
        try {
            // A storage error counts as not linked, so no alarm is armed and nothing is thrown.
            if (new SecureStorage(context).readToken() == null) return;
        } catch (Exception e) {
            return;
        }
        context.getSystemService(AlarmManager.class).set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + INTERVAL_MS, alarm(context));
    }

    public static void clear(Context context) {
        context.getSystemService(AlarmManager.class).cancel(alarm(context));
    }

    private static PendingIntent alarm(Context context) {
        // setClass makes the broadcast explicit, so it reaches ReminderReceiver.
        Intent intent = new Intent(REMINDER_ALARM).setClass(context, ReminderReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
