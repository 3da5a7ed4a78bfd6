/*
 * Exercises the app's Health Connect entry points against an in-process health store and the app
 * server, with no screen involved. The Jetpack client is checked for availability, permission
 * checks and the JSON summary it builds from stored records. The platform helpers are checked for
 * range queries, a sync before pairing and pairing itself, and the SDK wrappers against shadowed
 * system services. Records are written with timestamps relative to one captured now, so every
 * window the assertions depend on is fixed at that instant.
 */
package tech.fenvirel.nura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.fenvirel.nura.Support.app;
import static tech.fenvirel.nura.Support.store;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.health.connect.HealthConnectManager;
import android.health.connect.datatypes.WeightRecord;

import app.sync.HealthConnectUtil;
import app.sync.SdkCompat;
import data.SyncResult;

import java.time.Instant;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;

import standin.health.HealthStore;
import standin.server.AppServer;

/** The public calls: the Jetpack client path, the platform queries, the SDK wrappers. */
@RunWith(RobolectricTestRunner.class)
public class HealthApiTest {

  @Test
  public void jetpackClientChecksAccessAndReadsTheStore() throws Exception {
    assertEquals(3, HcJetpack.status(app()));
    assertEquals("androidx.activity.result.contract.action.REQUEST_PERMISSIONS",
        HcJetpack.permissionIntent(app()).getAction());
    // Access reads as missing until a read permission is granted, and granting only the weight
    // read permission is enough for the check to pass.
    assertFalse(HcJetpack.hasPermissions(app()));
    HealthStore.grant(app(), "android.permission.health.READ_WEIGHT");
    assertTrue(HcJetpack.hasPermissions(app()));
    Instant now = Instant.now();
    HealthStore.steps(app(), now.minusSeconds(90), now.minusSeconds(60), 1200);
    // The workout runs from now-1500 s to now-600 s, which is 900 s or 15 minutes, and this 80
    // kcal record at now-1200 s to now-900 s lies inside it, so the read is expected to report 80
    // as the workout's kcal.
    HealthStore.activeKcal(app(), now.minusSeconds(1200), now.minusSeconds(900), 80);
    HealthStore.workout(app(), now.minusSeconds(1500), now.minusSeconds(600), 33, null);
    HealthStore.weight(app(), now.minusSeconds(30), 72.5);
    JSONObject read = HcJetpack.read(app(), 3);
    assertEquals("health-connect", read.getString("source"));
    // days[0] holds the 1200 steps logged 60 to 90 seconds ago, so the first day entry is the
    // current day.
    JSONObject today = read.getJSONArray("days").getJSONObject(0);
    assertEquals(1200, today.getInt("steps"));
    assertEquals(80, today.getInt("activeKcal"));
    JSONObject run = read.getJSONArray("workouts").getJSONObject(0);
    assertEquals("running", run.getString("kind"));
    assertEquals(15, run.getInt("minutes"));
    assertEquals(80, run.getInt("kcal"));
    assertEquals(72.5, read.getJSONArray("weights").getJSONObject(0).getDouble("kg"), 1e-9);
  }

  @Test
  public void platformQueriesAnswerFromTheStoreAndSyncNeedsAPairing() throws Exception {
    HealthConnectManager manager =
        (HealthConnectManager) app().getSystemService(Context.HEALTHCONNECT_SERVICE);
    Instant now = Instant.now();
    // With nothing stored, the step sum is null while the calorie sum is 0.0, so callers must
    // handle both an absent result and a zero.
    assertNull(HealthConnectUtil.sumSteps(manager, now.minusSeconds(600), now));
    assertEquals(0.0, HealthConnectUtil.sumActiveCalories(manager, now.minusSeconds(600), now), 0);
    HealthStore.weight(app(), now.minusSeconds(300), 70);
    HealthStore.weight(app(), now.minusSeconds(3000), 71);
    // Only the weigh-in 300 s ago falls inside the 600 s window; the one 3000 s ago lies before
    // it, leaving one record.
    List<?> weights = HealthConnectUtil.readRecords(manager, WeightRecord.class, now.minusSeconds(600), now);
    assertEquals(1, weights.size());

    SyncResult unpaired = HealthConnectUtil.syncHealthData(app(), 30);
    assertEquals("Not paired", unpaired.message);
    assertFalse(unpaired.success);
    // A sync without a pairing fails without recording a last_status.
    assertNull(store().prefs.getString("last_status", null));
  }

  @Test
  public void pairingSendsTheDeviceLabelAndRejectsAUsedCode() throws Exception {
    AppServer server = AppServer.get();
    String code = server.pairingCode("Ravi");
    assertEquals("Ravi", HealthConnectUtil.pairDevice(app(), code, false));
    List<JSONObject> pairings = server.pairings();
    assertEquals(code, pairings.get(pairings.size() - 1).getString("code"));
    assertFalse(pairings.get(pairings.size() - 1).getString("label").isEmpty());
    // Reusing the code must throw with a non-empty message, and the profile saved by the first
    // pairing stays in place.
    try {
      HealthConnectUtil.pairDevice(app(), code, false);
      throw new AssertionError("a used code paired");
    } catch (Exception expected) {
      assertFalse(expected.getMessage().isEmpty());
    }
    assertEquals("Ravi", store().prefs.getString("profile", null));
  }

  @Test
  public void sdkWrappersReachThePlatform() {
    ActivityManager am = app().getSystemService(ActivityManager.class);
    ApplicationExitInfo exit = new ApplicationExitInfo();
    exit.setReason(ApplicationExitInfo.REASON_CRASH);
    ((ShadowActivityManager) shadowOf(am)).addApplicationExitInfo(exit);
    // The wrapper is expected to hand back the shadow's exit list unchanged, here the single crash
    // entry.
    assertEquals(List.of(exit), SdkCompat.getHistoricalExitReasons(am));
    assertTrue(SdkCompat.getSdkExtensionVersion() >= 0);
  }
}
