/*
 * Reads a window of Health Connect data, posts it as JSON to the server, and trades a pairing code
 * for a device token kept in SecureStorage. Each platform query is issued asynchronously onto the
 * shared executor. Each one is made blocking by handing a one-count latch and two AtomicReferences
 * to a ResultCallback and then waiting in awaitResult. syncHealthData chains these steps: it reads
 * the token, gathers per-day step and calorie totals, exercise sessions and weights, and passes
 * the payload to uploadActivity, which records the outcome. pairDevice must have stored a health
 * token first, or syncing stops at "Not paired".
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.health.connect.AggregateRecordsRequest;
import android.health.connect.HealthConnectManager;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord;
import android.health.connect.datatypes.ExerciseSessionRecord;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.datatypes.WeightRecord;
import android.health.connect.datatypes.units.Energy;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import data.SyncResult;
import storage.SecureStorage;
import tech.fenvirel.nura.HcJetpack;

/** Health sync: Health Connect queries, pairing, uploads, and result waiting. */
public abstract class HealthConnectUtil {
    /**
     * Platform permission names for the four record types read here; syncHealthData turns a
     * SecurityException from the reads into a "Permission needed" status.
     */
    public static final String[] READ_PERMISSIONS = {
            "android.permission.health.READ_STEPS",
            "android.permission.health.READ_ACTIVE_CALORIES_BURNED",
            "android.permission.health.READ_EXERCISE",
            "android.permission.health.READ_WEIGHT",
    };

    /**
     * Pool on which Health Connect delivers query callbacks; threads are created on demand and
     * reused, so a caller can block on its latch while a pool thread completes it.
     */
    public static final ExecutorService executor = Executors.newCachedThreadPool();

    // ===== Health Connect queries =====

    public static double sumActiveCalories(HealthConnectManager reads, Instant from, Instant to) throws Exception {
        // Both ends of the range come straight from the caller; no check is made that from
        // precedes to.
        TimeInstantRangeFilter range = new TimeInstantRangeFilter.Builder()
                .setStartTime(from)
                .setEndTime(to)
                .build();
        // Only the active-calories total is requested, so the aggregate result holds a single
        // Energy value.
        AggregateRecordsRequest<Energy> aggregate =
                new AggregateRecordsRequest.Builder<Energy>(range)
                        .addAggregationType(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)
                        .build();
        // The callback counts the latch down once it has stored either a result or an error in the
        // matching reference.
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Energy> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        ResultCallback cb = new ResultCallback(result, done, error, 1);
        reads.aggregate(aggregate, executor, cb);
        // Blocks for up to 60 seconds; a callback error is rethrown here instead of returning.
        Energy kcal = (Energy) awaitResult(done, result, error);
        // Energy is read in calories and divided by 1000 to give kilocalories, so 250000 calories
        // become 250.0; a null aggregate, meaning no data, is reported as 0.
        return kcal == null ? 0 : kcal.getInCalories() / 1000.0;
    }

    /**
     * Returns the aggregated step count, which can be null when nothing was aggregated;
     * syncHealthData treats null as zero steps.
     */
    public static Long sumSteps(HealthConnectManager reads, Instant from, Instant to) throws Exception {
        TimeInstantRangeFilter range = new TimeInstantRangeFilter.Builder()
                .setStartTime(from)
                .setEndTime(to)
                .build();
        AggregateRecordsRequest<Long> aggregate =
                new AggregateRecordsRequest.Builder<Long>(range)
                        .addAggregationType(StepsRecord.STEPS_COUNT_TOTAL)
                        .build();
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Long> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        ResultCallback cb = new ResultCallback(result, done, error, 0);
        reads.aggregate(aggregate, executor, cb);
        return (Long) awaitResult(done, result, error);
    }

    /** Maps a Health Connect exercise type code to the server's workout kind. */
    public static String exerciseKind(int type) {
        // Related platform codes are grouped under one server kind; any code not listed here falls
        // through to "other".
        switch (type) {
            case 33:
            case 34:
                return "running";
            case 53:
            case 21:
                return "walking";
            case 4:
            case 5:
                return "cycling";
            case 49:
            case 48:
                return "swimming";
            case 57:
            case 46:
            case 27:
                return "yoga";
            case 45:
            case 55:
                return "strength";
            case 20:
                return "hiit";
            case 10:
                return "dance";
            case 1:
            case 9:
            case 51:
            case 3:
                return "sports";
            default:
                return "other";
        }
    }

    /** Exchange a pairing code for a device token, store it securely, and return the profile name. */
    public static String pairDevice(Context context, String code, boolean forApp) throws Exception {
        // One POST with a 15-second connect timeout and a 30-second read timeout; the body is
        // JSON.
        HttpURLConnection conn = (HttpURLConnection) new URL("https://app.example/api/sync/device").openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(30_000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        // Trimming removes a stray edge space when the manufacturer or model string is empty.
        String label = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        // The body carries the code, the device label and a purpose of "app" or "health" taken
        // from forApp.
        try (OutputStream out = conn.getOutputStream()) {
            out.write(new JSONObject()
                    .put("code", code).put("label", label)
                    .put("purpose", forApp ? "app" : "health")
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode completes the request; a status of 400 or above is read from the error
        // stream, which may be null, hence the null check below.
        int status = conn.getResponseCode();
        StringBuilder response = new StringBuilder();
        try (InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
            if (in != null) {
                InputStreamReader text = new InputStreamReader(in, StandardCharsets.UTF_8);
                // The body is read in 1024-char chunks, appending until read returns 0 or -1.
                char[] buffer = new char[1024];
                int read;
                while ((read = text.read(buffer)) > 0) response.append(buffer, 0, read);
            }
        }
        conn.disconnect();

        // The body is parsed before the status is checked, so the response must be a JSON object
        // even on failure; otherwise a JSONException is thrown instead of the pairing message.
        JSONObject json = new JSONObject(response.toString());
        // Success needs both status 200 and a "token" field; otherwise the server's "error" text,
        // or "Pairing failed", becomes the exception message.
        if (status != 200 || !json.has("token")) {
            throw new Exception(json.optString("error", "Pairing failed"));
        }
        String profile = json.optString("profileName", "");
        SecureStorage secure = new SecureStorage(context);
        SharedPreferences prefs = secure.prefs;
        // An app pairing stores only "rtoken". A health pairing replaces "token", saves the
        // profile name, and removes the previous last-sync fields so stale results from an earlier
        // pairing are not shown.
        if (forApp) {
            prefs.edit().putString("rtoken", json.getString("token")).apply();
        } else {
            prefs.edit()
                    .putString("token", json.getString("token"))
                    .putString("profile", profile)
                    .remove("last_sync")
                    .remove("last_status")
                    .apply();
        }
        // Empty string when the server sent no profile name; PairRunnable then shows a plain
        // "Connected."
        return profile;
    }

    /**
     * Raw types: the caller casts the returned list to the record class it passed in.
     */
    public static List readRecords(HealthConnectManager reads, Class recordType, Instant from, Instant to) throws Exception {
        TimeInstantRangeFilter range = new TimeInstantRangeFilter.Builder()
                .setStartTime(from)
                .setEndTime(to)
                .build();
        // The request is filtered only by the time range given.
        ReadRecordsRequestUsingFilters request =
                new ReadRecordsRequestUsingFilters.Builder(recordType).setTimeRangeFilter(range).build();

        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<List> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        ResultCallback cb = new ResultCallback(result, done, error, 2);
        reads.readRecords(request, executor, cb);
        // Blocks up to 60 seconds, like the aggregates.
        return (List) awaitResult(done, result, error);
    }

    // ===== Sync orchestration =====

    /** Read the last {@code days} of Health Connect data and upload it. Blocking — call off the main thread. */
    public static SyncResult syncHealthData(Context context, int days) {
        // Failures surface as an unsuccessful SyncResult rather than as thrown exceptions.
        SecureStorage secure;
        try {
            secure = new SecureStorage(context);
        } catch (Exception e) {
            return new SyncResult("Secure storage unavailable", false);
        }
        // Token written by a health-purpose pairDevice; without it the method returns before
        // saving any status.
        String token = secure.prefs.getString("token", null);
        if (token == null) return new SyncResult("Not paired", false);

        // Below API 34, read through the Jetpack Health Connect client instead.
        if (Build.VERSION.SDK_INT < 34) {
            try {
                // HcJetpack builds the payload for this path; uploadActivity later reads its
                // "days", "workouts" and "weights" arrays and throws JSONException if one is
                // missing.
                return uploadActivity(secure, token, HcJetpack.read(context, days));
            } catch (SecurityException e) {
                secure.saveStatus("Permission needed", false);
                return new SyncResult("Allow Nura in Health Connect to read your data", false);
            } catch (Exception e) {
                // Falls back to the exception's class name when it has no message.
                String base = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                secure.saveStatus(base, false);
                return new SyncResult(base, false);
            }
        }

        try {
            HealthConnectManager reads =
                    (HealthConnectManager) context.getSystemService(Context.HEALTHCONNECT_SERVICE);
            // A null service returns without saving a status.
            if (reads == null) return new SyncResult("Health Connect not available", false);

            // Day boundaries use the device's default time zone, so the reported days follow local
            // midnight.
            ZoneId zone = ZoneId.systemDefault();
            LocalDate today = LocalDate.now(zone);
            JSONArray dayArray = new JSONArray();
            JSONArray workouts = new JSONArray();
            JSONArray weights = new JSONArray();

            // Index 0 is today, counting back one day per step; days of 0 or less skip the loop.
            for (int i = 0; i < days; i++) {
                LocalDate day = today.minusDays(i);
                Instant start = day.atStartOfDay(zone).toInstant();
                // Today ends at the current instant and each earlier day at the next local
                // midnight; with days = 3 the windows are today so far, yesterday and the day
                // before.
                Instant end = (i == 0) ? Instant.now() : day.plusDays(1).atStartOfDay(zone).toInstant();
                Long steps = sumSteps(reads, start, end);
                double kcal = sumActiveCalories(reads, start, end);
                // Days with no steps and no calories are left out, so the array can be shorter
                // than days.
                if ((steps != null && steps > 0) || kcal > 0) {
                    dayArray.put(new JSONObject()
                            .put("day", day.toString())
                            .put("steps", steps == null ? 0 : steps)
                            .put("activeKcal", Math.round(kcal)));
                }
            }

            // Start of the oldest day covered by the loop; with days = 30 that is midnight 29 days
            // before today.
            Instant from = today.minusDays(days - 1).atStartOfDay(zone).toInstant();
            for (ExerciseSessionRecord session : (List<ExerciseSessionRecord>) readRecords(reads, ExerciseSessionRecord.class, from, Instant.now())) {
                // Duration is floored to whole minutes with a minimum of 1: a 90-second session
                // and a 30-second session both count as 1 minute.
                long minutes = Math.max(1, (session.getEndTime().toEpochMilli() - session.getStartTime().toEpochMilli()) / 60_000);
                double kcal;
                // A failed per-session calorie query records 0 kcal instead of aborting the whole
                // sync.
                try {
                    kcal = sumActiveCalories(reads, session.getStartTime(), session.getEndTime());
                } catch (Exception e) {
                    kcal = 0;
                }
                // externalId carries the record's Health Connect metadata id.
                JSONObject w = new JSONObject()
                        .put("externalId", session.getMetadata().getId())
                        .put("startedAt", session.getStartTime().toString())
                        .put("minutes", minutes)
                        .put("kcal", Math.round(kcal))
                        .put("kind", exerciseKind(session.getExerciseType()));
                // The title is included only when the session has one.
                if (session.getTitle() != null) w.put("title", session.getTitle().toString());
                workouts.put(w);
            }

            // Weights are converted from grams to kilograms: 72500 g becomes 72.5.
            for (WeightRecord rec : (List<WeightRecord>) readRecords(reads, WeightRecord.class, from, Instant.now())) {
                weights.put(new JSONObject()
                        .put("at", rec.getTime().toString())
                        .put("kg", rec.getWeight().getInGrams() / 1000.0));
            }

            // uploadActivity reads the three arrays back to build its summary, so all three must
            // be present even when empty.
            JSONObject payload = new JSONObject()
                    .put("source", "health-connect")
                    .put("days", dayArray)
                    .put("workouts", workouts)
                    .put("weights", weights);
            return uploadActivity(secure, token, payload);
        } catch (SecurityException e) {
            secure.saveStatus("Permission needed", false);
            return new SyncResult("Allow Nura in Health Connect to read your data", false);
        } catch (Exception e) {
            String base = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            secure.saveStatus(base, false);
            return new SyncResult(base, false);
        }
    }

    public static SyncResult uploadActivity(SecureStorage secure, String token, JSONObject payload) throws IOException, JSONException {
        // The payload is serialized before the connection opens, so a serialization problem stops
        // before any network work.
        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = (HttpURLConnection) new URL("https://app.example/api/activity/import").openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(30_000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body);
        }
        int status = conn.getResponseCode();
        // The response body is read to its end and discarded; only the status code is used.
        try (InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
            if (in != null) while (in.read() != -1) { /* drain */ }
        }
        conn.disconnect();

        // A 401 clears the pairing and returns without saving a status, unlike the other outcomes.
        if (status == 401) {
            secure.clearPairing();
            return new SyncResult("This phone was disconnected. Pair again from Nura.", false);
        }
        // Any status other than 200 and 401 is saved and returned as "Server error" followed by
        // the code.
        if (status != 200) {
            secure.saveStatus("Server error " + status, false);
            return new SyncResult("Server error " + status, false);
        }
        // Summary from the uploaded counts, for example "7 days, 2 workouts, 1 weigh-ins".
        String msg = payload.getJSONArray("days").length() + " days, "
                + payload.getJSONArray("workouts").length() + " workouts, "
                + payload.getJSONArray("weights").length() + " weigh-ins";
        secure.saveStatus(msg, true);
        return new SyncResult(msg, true);
    }

    public static Object awaitResult(CountDownLatch done, AtomicReference result, AtomicReference error) throws Exception {
        // A latch not released within 60 seconds becomes a timeout exception, even if the callback
        // fires later.
        if (!done.await(60, TimeUnit.SECONDS)) throw new Exception("Health Connect timed out");
        // An error set by the callback takes priority; otherwise the result is returned and may be
        // null.
        if (error.get() != null) throw (Exception) error.get();
        return result.get();
    }
}
