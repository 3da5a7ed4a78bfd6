/*
 * End-to-end tests of the background paths against a local server and health store: the health
 * sync worker, reminder polling through ReminderWorker, the boot broadcast, AppInit's alarm and
 * the notifications they post. Support's static helpers give the app, the encrypted store, work
 * state and a wait loop. shown and alarms read what the notification and alarm manager shadows
 * recorded.
 */
package tech.fenvirel.nura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static tech.fenvirel.nura.Support.app;
import static tech.fenvirel.nura.Support.await;
import static tech.fenvirel.nura.Support.store;
import static tech.fenvirel.nura.Support.work;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.WorkInfo;

import app.sync.HealthConnectUtil;
import core.AppInit;

import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.health.HealthStore;
import standin.server.AppServer;

/** The workers, the reminder receiver, AppInit and the notifications. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
  private final AppServer server = AppServer.get();

  /**
   * Reminders are posted under their tag with id 0, so they are looked up the same way.
   */
  static Notification shown(String tag) {
    return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(tag, 0);
  }

  static ShadowAlarmManager alarms() {
    return shadowOf(app().getSystemService(AlarmManager.class));
  }

  /**
   * Stores an app token from the server under "rtoken", the key readToken checks, so the phone
   * counts as linked. commit writes it before the test goes on.
   */
  static String linked(AppServer server) {
    String token = server.token("Asha", "app");
    store().prefs.edit().putString("rtoken", token).commit();
    return token;
  }

  @Test
  public void healthSyncWorkerUploadsInTheBackgroundUntilCancelled() throws Exception {
    String token = server.token("Asha", "health");
    store().prefs.edit().putString("token", token).commit();
    HealthStore.grant(app(), HealthConnectUtil.READ_PERMISSIONS);
    // One record of 500 steps ending 30 s ago; the first imported day is expected to carry exactly
    // those 500 steps.
    HealthStore.steps(app(), Instant.now().minusSeconds(90), Instant.now().minusSeconds(30), 500);
    HealthSyncWorker.schedule(app());
    await(() -> !server.imports(token).isEmpty());
    assertEquals(500, server.imports(token).get(0).getJSONArray("days").getJSONObject(0).getInt("steps"));
    HealthSyncWorker.cancel(app());
    // After cancel, the unique work named nura_health_sync is expected to reach CANCELLED.
    await(() -> work("nura_health_sync") == WorkInfo.State.CANCELLED);
  }

  @Test
  public void reminderPollShowsDueRemindersThatOpenTheirPage() {
    String token = linked(server);
    server.remind(token, "Lunch", "Log your lunch", "/meals", "lunch");
    server.remind(token, "Walk", "A 10 minute walk", "/workout", "walk");
    // Longer than one 2048-byte read, so a read ends inside a three-byte character.
    String tea = "お茶を一杯飲みましょう。".repeat(80);
    server.remind(token, "Tea", tea, "/water", "tea");
    // After one immediate run, each reminder is expected as its own notification under its tag.
    ReminderWorker.runNow(app());
    await(() -> shown("lunch") != null && shown("walk") != null && shown("tea") != null);
    // The long multibyte text must arrive unchanged.
    assertEquals(tea, shown("tea").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    Notification lunch = shown("lunch");
    assertEquals("Log your lunch", lunch.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // The tap's saved intent starts MainActivity, which is expected to resolve the path /meals
    // against the site and load it in the WebView.
    Intent tap = shadowOf(lunch.contentIntent).getSavedIntent();
    MainActivity page = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
    assertEquals("https://app.example/meals", shadowOf(page.webView).getLastLoadedUrl());
  }

  @Test
  public void rejectedTokenIsForgottenAndPollingStops() {
    // A token the server rejects: the worker is expected to clear it from storage and cancel its
    // own periodic work.
    store().prefs.edit().putString("rtoken", "revoked").commit();
    ReminderWorker.schedule(app());
    await(() -> store().readToken() == null);
    await(() -> work("nura_reminders") == WorkInfo.State.CANCELLED);
  }

  @Test
  public void bootReschedulesAndTheAlarmPollsAndRearmsWhileLinked() {
    // The boot broadcast is expected to schedule the reminder work again.
    app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
    // The periodic poll ran once (nothing to show: not linked) and waits for its next period.
    await(() -> {
      WorkInfo poll = Support.info("nura_reminders");
      // A next run more than ten minutes away (600,000 ms) shows that the first run happened and
      // the next period is pending.
      return poll != null && poll.getNextScheduleTimeMillis() > System.currentTimeMillis() + 600_000;
    });
    // Not linked yet, so no alarm was armed.
    assertNull(alarms().peekNextScheduledAlarm());

    String token = linked(server);
    String water = "水を一杯飲みましょう。".repeat(80);
    server.remind(token, "Water", water, "/water", "water");
    // Once linked, refresh arms the alarm aimed at ReminderReceiver.
    AppInit.refresh(app());
    ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
    assertEquals(AppInit.REMINDER_ALARM, shadowOf(alarm.operation).getSavedIntent().getAction());
    // Firing the alarm is expected to poll the server, show the reminder and re-arm, so the next
    // scheduled alarm differs from this one.
    alarms().fireAlarm(alarm);
    await(() -> shown("water") != null && alarms().peekNextScheduledAlarm() != alarm);
    assertEquals(water, shown("water").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // clear cancels the same PendingIntent, leaving nothing scheduled.
    AppInit.clear(app());
    assertNull(alarms().peekNextScheduledAlarm());
  }
}
