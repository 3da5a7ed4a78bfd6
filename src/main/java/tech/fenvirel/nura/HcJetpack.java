/*
 * Wraps Health Connect for callers: builds the permission-request intent for four read
 * permissions, maps the SDK status to three values, runs data export and permission checks as
 * blocking coroutine calls, and labels exercise types. Every member is static except kindOf, which
 * is reached through INSTANCE because the constructor is private.
 */
package tech.fenvirel.nura;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.PermissionController;
import androidx.health.connect.client.permission.HealthPermission;
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord;
import androidx.health.connect.client.records.ExerciseSessionRecord;
import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.records.WeightRecord;
import kotlin.collections.ArraysKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import app.sync.HealthExporter;
import app.sync.PermissionChecker;

import java.util.Set;

import org.json.JSONObject;

/**
 * Health Connect access: the permission request intent, availability status,
 * data reads and exercise-kind labels.
 */
public final class HcJetpack {

    public static final String PROVIDER = "com.google.android.apps.healthdata";
    public static final String ACTION_REQUEST =
            "androidx.health.ACTION_REQUEST_PERMISSIONS";
    public static final String EXTRA_PERMS =
            "androidx.health.EXTRA_REQUEST_PERMISSIONS_STRINGS";
    public static final HcJetpack INSTANCE = new HcJetpack();

    public static final String[] PERMISSIONS;

    static {
        // One read permission each for steps, active calories, exercise sessions and weight;
        // permissionIntent requests exactly this set.
        PERMISSIONS = new String[]{
                HealthPermission.Companion.getReadPermission(JvmClassMappingKt.getKotlinClass(StepsRecord.class)),
                HealthPermission.Companion.getReadPermission(JvmClassMappingKt.getKotlinClass(ActiveCaloriesBurnedRecord.class)),
                HealthPermission.Companion.getReadPermission(JvmClassMappingKt.getKotlinClass(ExerciseSessionRecord.class)),
                HealthPermission.Companion.getReadPermission(JvmClassMappingKt.getKotlinClass(WeightRecord.class)),
        };
    }

    private HcJetpack() {
    }

    /**
     * Intent that opens the Health Connect permission screen for {@link #PERMISSIONS}.
     */
    public static Intent permissionIntent(Context ctx) {
        ActivityResultContract<Set<String>, Set<String>> contract =
                PermissionController.createRequestPermissionResultContract();
        // Every entry must carry the android.permission.health. prefix, and the set may not be
        // empty; the prefix loop runs first, so an empty set passes it and fails at the second
        // check.
        Set<String> perms = ArraysKt.toSet(PERMISSIONS);
        java.util.Iterator<String> checks = perms.iterator();
        while (checks.hasNext()) {
            String permName = checks.next();
            if (!permName.startsWith("android.permission.health.")) {
                throw new IllegalArgumentException
                        ("Unsupported health connect permission");
            }
        }
        if (perms.isEmpty()) {
            throw new IllegalArgumentException
                    ("At least one permission is required!");
        }
        // The intent comes from the permission controller's request contract, so it opens the same
        // screen that contract would launch.
        return contract.createIntent(ctx, perms);
    }

    /** SDK status: 1 = unavailable, 2 = needs update, 3 = available. */
    public static int status(Context ctx) {
        int s = HealthConnectClient.getSdkStatus(ctx);
        // Any status other than 2 or 3 collapses to 1, so an unexpected SDK value reads as
        // unavailable.
        return s == 2 ? 2 : s == 3 ? 3 : 1;
    }

    /**
     * Reads Health Connect data as JSON, blocking until the read is done.
     */
    public static JSONObject read(Context ctx, int days) throws InterruptedException {
        // runBlocking holds the calling thread until HealthExporter finishes for the given number
        // of days; a null result fails checkNotNull.
        Object result = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> new HealthExporter(ctx, days).invoke(cont));
        Intrinsics.checkNotNull(result);
        return (JSONObject) result;
    }

    public static boolean hasPermissions(Context ctx) throws InterruptedException {
        // Unboxes the checker's Boolean, so a null result would throw NullPointerException.
        return (Boolean) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> new PermissionChecker(ctx).invoke(cont));
    }

    /**
     * Map an exercise-type int to a short kind label. Types not listed
     * return "other".
     */
    public String kindOf(int activityType) {
        return switch (activityType) {
            case 8, 9 -> "cycling";
            case 56, 57 -> "running";
            case 2, 5 -> "sports";
            case 79 -> "walking";
            case 16 -> "dance";
            // Unmatched values fall through to a second switch and then a third. Example: 37
            // misses the first switch and returns walking from the second, 73 reaches the third
            // and returns swimming, and 1 reaches the last default and returns other.
            default -> switch (activityType) {
                case 74 -> "swimming";
                case 48, 83 -> "yoga";
                case 36 -> "hiit";
                case 70, 81 -> "strength";
                case 37 -> "walking";
                case 28, 76 -> "sports";
                case 71 -> "yoga";
                default -> switch (activityType) {
                    case 73 -> "swimming";
                    default -> "other";
                };
            };
        };
    }
}
