/*
 * Drives the Health Connect pairing screen through its intents, buttons and result callbacks, then
 * checks what it shows and what reaches the server, the preferences and WorkManager. The helpers
 * build the screen from an intent, read its status text, and pair the phone by writing a
 * server-issued token and a profile straight into preferences before the screen opens. Outcomes
 * that appear later, such as status changes after a click or work states, are polled with await.
 * Checks made right after setup read the views directly.
 */
package tech.fenvirel.nura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.fenvirel.nura.Support.app;
import static tech.fenvirel.nura.Support.await;
import static tech.fenvirel.nura.Support.store;
import static tech.fenvirel.nura.Support.work;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.work.WorkInfo;

import app.sync.HealthConnectUtil;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import standin.health.HealthStore;
import standin.server.AppServer;
import sync.ActionClickListener;

/** The Health Connect screen: pairing, status, sync, disconnect. */
@RunWith(RobolectricTestRunner.class)
public class HealthSyncActivityTest {
  /**
   * One server instance comes from AppServer.get(), so pairings from other tests may already be
   * present, and the assertions read the last pairing rather than the first.
   */
  private final AppServer server = AppServer.get();

  static HealthSyncActivity open(Intent intent) {
    return Robolectric.buildActivity(HealthSyncActivity.class, intent).setup().get();
  }

  static Intent link(String uri) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
  }

  static String status(HealthSyncActivity a) {
    return a.statusView.getText().toString();
  }

  /**
   * Pairs without going through the screen: the token is issued for the "health" purpose and
   * committed together with the profile, so a screen opened afterwards starts out paired.
   */
  static String paired(AppServer server) {
    String token = server.token("Asha", "health");
    store().prefs.edit().putString("token", token).putString("profile", "Asha").commit();
    return token;
  }

  @Test
  public void pairingLinkConnectsAndAsksForHealthAccess() {
    Intent link = link("nura://pair?code=" + server.pairingCode("Asha"));
    // The VIEW link has to resolve to this screen through the package manager, not only when the
    // screen is started explicitly.
    assertEquals(HealthSyncActivity.class.getName(),
        app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
    HealthSyncActivity a = open(link);
    await(() -> status(a).startsWith("Connected for Asha."));
    List<JSONObject> pairings = server.pairings();
    assertEquals("health", pairings.get(pairings.size() - 1).optString("purpose"));
    assertTrue(server.knows(store().prefs.getString("token", null)));
    PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
    // Right after connecting, the screen is expected to ask for health access with request code 71
    // and five permissions.
    assertEquals(71, asked.requestCode);
    assertEquals(5, asked.requestedPermissions.length);
  }

  @Test
  public void emptyOrUnknownPairingCodeLeavesThePhoneUnpaired() {
    // An empty code is ignored at launch: the screen stays not connected and hides the sync
    // button.
    HealthSyncActivity a = open(link("nura://pair?code="));
    assertTrue(status(a).startsWith("Not connected."));
    assertEquals(View.GONE, a.syncButton.getVisibility());
    // A code the server does not know ends in an error status and leaves no token stored.
    a.onNewIntent(link("nura://pair?code=nope"));
    await(() -> status(a).startsWith("Couldn't connect: "));
    assertNull(store().prefs.getString("token", null));
  }

  @Test
  public void statusShowsProfileLastSyncAndLastStatus() {
    paired(server);
    // A last_sync 120_000 ms before now renders as "2 minutes ago", and the stored last_status
    // appears unchanged as the third line.
    store().prefs.edit().putLong("last_sync", System.currentTimeMillis() - 120_000)
        .putString("last_status", "Server error 500").commit();
    HealthSyncActivity a = open(new Intent(app(), HealthSyncActivity.class));
    assertEquals("Connected for Asha.\nLast sync: 2 minutes ago\nServer error 500", status(a));
    assertEquals(View.VISIBLE, a.syncButton.getVisibility());
    assertEquals("Disconnect this phone", a.disconnectButton.getText().toString());
    // The click listener built with 2 sends the user to the store page for the provider package
    // instead of syncing.
    new ActionClickListener(a, 2).onClick(a.syncButton);
    assertEquals("market://details?id=" + HcJetpack.PROVIDER, shadowOf(a).getNextStartedActivity().getDataString());
  }

  @Test
  public void syncNowUploadsDaysWorkoutsAndWeighInsThenSchedulesHourlySync() throws Exception {
    String token = paired(server);
    HealthStore.grant(app(), HealthConnectUtil.READ_PERMISSIONS);
    HealthStore.grant(app(), "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND");
    Instant now = Instant.now();
    // Each of three days gets one steps record and one weigh-in a minute before that day's now,
    // with 1000 + d steps and 70.5 - d kg, so day 0 has 1000 steps and 70.5 kg.
    for (int d = 0; d < 3; d++) {
      Instant at = now.minus(Duration.ofDays(d)).minusSeconds(60);
      HealthStore.steps(app(), at, at.plusSeconds(30), 1000 + d);
      HealthStore.weight(app(), at, 70.5 - d);
    }
    HealthStore.activeKcal(app(), now.minusSeconds(3000), now.minusSeconds(2000), 250);
    // The run lasts 1800 s, or 30 minutes, and contains the 250 kcal record; the 90 s workout two
    // days back is expected as 1 minute, and the one 40 days back is not counted, which leaves 2
    // workouts.
    HealthStore.workout(app(), now.minusSeconds(3600), now.minusSeconds(1800), 33, "Park run");
    HealthStore.workout(app(), now.minus(Duration.ofDays(2)), now.minus(Duration.ofDays(2)).plusSeconds(90), 57, null);
    HealthStore.workout(app(), now.minus(Duration.ofDays(40)), now.minus(Duration.ofDays(40)).plusSeconds(600), 57, null);
    HealthSyncActivity a = open(new Intent(app(), HealthSyncActivity.class));
    a.syncButton.performClick();
    await(() -> status(a).startsWith("3 days, 2 workouts, 3 weigh-ins"));
    assertTrue(a.syncButton.isEnabled());
    JSONObject upload = server.imports(token).get(0);
    // Workouts arrive oldest first, so the session from two days ago is index 0 and the run from
    // the last hour is index 1.
    JSONObject run = upload.getJSONArray("workouts").getJSONObject(1);
    JSONObject yoga = upload.getJSONArray("workouts").getJSONObject(0);
    assertEquals("yoga", yoga.getString("kind"));
    assertEquals(1, yoga.getInt("minutes"));
    assertEquals("running", run.getString("kind"));
    assertEquals(30, run.getInt("minutes"));
    assertEquals(250, run.getInt("kcal"));
    assertEquals("Park run", run.getString("title"));
    assertEquals(1000, upload.getJSONArray("days").getJSONObject(0).getInt("steps"));
    // A successful sync enqueues the nura_health_sync unique work.
    await(() -> work("nura_health_sync") != null);

    // A token the server rejects makes the next sync report the phone as disconnected and clear
    // the stored token.
    store().prefs.edit().putString("token", "unknown").commit();
    a.syncButton.performClick();
    await(() -> status(a).startsWith("This phone was disconnected."));
    assertNull(store().prefs.getString("token", null));
  }

  @Test
  public void disconnectForgetsThePairingAndStopsBackgroundSync() {
    paired(server);
    // Background sync is scheduled first so the test can see disconnect cancel it.
    HealthSyncWorker.schedule(app());
    HealthSyncActivity a = open(new Intent(app(), HealthSyncActivity.class));
    a.disconnectButton.performClick();
    assertTrue(status(a).startsWith("Disconnected.\n\nNot connected."));
    assertNull(store().prefs.getString("profile", null));
    await(() -> work("nura_health_sync") == WorkInfo.State.CANCELLED);
  }

  @Test
  public void returnFromThePermissionScreenSyncsOnlyWithAccess() {
    String token = paired(server);
    HealthSyncActivity a = open(new Intent(app(), HealthSyncActivity.class));
    // Empty permission arrays mean nothing was granted, and the message appears without waiting.
    a.onRequestPermissionsResult(71, new String[0], new int[0]);
    assertTrue(status(a).contains("No access granted."));
    // The status is cleared so that the next check passes only if the activity-result path writes
    // the message again.
    a.statusView.setText("");
    a.onActivityResult(72, Activity.RESULT_CANCELED, null);
    await(() -> status(a).contains("No access granted."));
    // One granted read permission is enough to sync; with an empty store the upload still happens
    // and reports zero days, workouts and weigh-ins.
    HealthStore.grant(app(), "android.permission.health.READ_STEPS");
    a.onActivityResult(72, Activity.RESULT_OK, null);
    await(() -> !server.imports(token).isEmpty() && a.syncButton.isEnabled());
    assertTrue(status(a).startsWith("0 days, 0 workouts, 0 weigh-ins"));
  }
}
