package standin.health;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord;
import android.health.connect.datatypes.DataOrigin;
import android.health.connect.datatypes.ExerciseSessionRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.datatypes.WeightRecord;
import android.health.connect.datatypes.units.Energy;
import android.health.connect.datatypes.units.Mass;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import org.robolectric.Shadows;

/**
 * Stand-in for the data and permissions of the device's Health Connect: tests write records here
 * (as the app's own data origin) and grant health permissions; {@link ShadowHealthConnectManager}
 * reads them. Kept per Application, since Robolectric never resets a custom shadow's statics.
 */
public final class HealthStore {
  private static final Map<Application, List<Record>> RECORDS = Collections.synchronizedMap(new WeakHashMap<>());

  private HealthStore() {}

  public static void steps(Context c, Instant start, Instant end, long count) {
    add(c, new StepsRecord.Builder(metadata(c), start, end, count).build());
  }

  public static void activeKcal(Context c, Instant start, Instant end, double kcal) {
    add(c, new ActiveCaloriesBurnedRecord.Builder(metadata(c), start, end, Energy.fromCalories(kcal * 1000)).build());
  }

  /** {@code title} may be null. */
  public static void workout(Context c, Instant start, Instant end, int exerciseType, String title) {
    ExerciseSessionRecord.Builder b = new ExerciseSessionRecord.Builder(metadata(c), start, end, exerciseType);
    if (title != null) b.setTitle(title);
    add(c, b.build());
  }

  public static void weight(Context c, Instant time, double kg) {
    add(c, new WeightRecord.Builder(metadata(c), time, Mass.fromGrams(kg * 1000)).build());
  }

  /**
   * Grants permissions as the device would: for checkSelfPermission (ShadowApplication) and in
   * the package's requested permissions with their GRANTED flags, which is what the Jetpack
   * client's getGrantedPermissions reads.
   */
  public static void grant(Context c, String... permissions) {
    Application app = app(c);
    Shadows.shadowOf(app).grantPermissions(permissions);
    PackageInfo info = Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    List<String> requested = new ArrayList<>();
    if (info.requestedPermissions != null) requested.addAll(Arrays.asList(info.requestedPermissions));
    for (String p : permissions) if (!requested.contains(p)) requested.add(p);
    int[] flags = new int[requested.size()];
    if (info.requestedPermissionsFlags != null) {
      System.arraycopy(info.requestedPermissionsFlags, 0, flags, 0,
          Math.min(flags.length, info.requestedPermissionsFlags.length));
    }
    for (String p : permissions) flags[requested.indexOf(p)] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
    info.requestedPermissions = requested.toArray(new String[0]);
    info.requestedPermissionsFlags = flags;
  }

  /** A copy of the records kept for this context's Application. */
  static List<Record> records(Context c) {
    synchronized (RECORDS) {
      List<Record> list = RECORDS.get(app(c));
      return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }
  }

  private static void add(Context c, Record r) {
    synchronized (RECORDS) {
      RECORDS.computeIfAbsent(app(c), k -> new ArrayList<>()).add(r);
    }
  }

  private static Metadata metadata(Context c) {
    return new Metadata.Builder()
        .setId(UUID.randomUUID().toString())
        .setDataOrigin(new DataOrigin.Builder().setPackageName(c.getPackageName()).build())
        .setLastModifiedTime(Instant.now())
        .build();
  }

  private static Application app(Context c) {
    return (Application) c.getApplicationContext();
  }
}
