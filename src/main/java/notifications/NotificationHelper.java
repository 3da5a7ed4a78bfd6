/*
 * Builds the app's reminder notifications. showNotification makes sure the channel exists and
 * wraps an intent to MainActivity, carrying the in-app path, in a PendingIntent. It posts the
 * notification under the given tag with id 0, so a later notification with the same tag replaces
 * the earlier one instead of adding another.
 */
package notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import tech.fenvirel.nura.MainActivity;

/** The reminders channel and the notifications that open the app at a page. */
public final class NotificationHelper {
    public static final String CHANNEL = "reminders";

    private NotificationHelper() {}

    public static void createChannel(Context context) {
        // Creating a channel that already exists does not duplicate it, which is why
        // showNotification can call this every time.
        context.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Reminders", NotificationManager.IMPORTANCE_DEFAULT));
    }

    /** Shows a notification whose tap opens MainActivity at {@code url}, an in-app path. */
    public static void showNotification(Context context, String title, String body, String url, String tag) {
        createChannel(context);
        // NEW_TASK is needed to start an activity from a non-activity context; SINGLE_TOP lets a
        // MainActivity already on top receive the intent instead of a new copy.
        Intent open = new Intent(context, MainActivity.class)
                .putExtra("path", url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code comes from the tag, so notifications with different tags get distinct
        // PendingIntents. Under one code, FLAG_UPDATE_CURRENT would overwrite the other
        // notification's path extra, and two tags with equal hashCode do share one.
        PendingIntent tap = PendingIntent.getActivity(context, tag.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build();
        context.getSystemService(NotificationManager.class).notify(tag, 0, notification);
    }
}
