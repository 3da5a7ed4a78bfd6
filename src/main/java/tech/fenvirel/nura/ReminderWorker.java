/*
 * Polls the server in the background through WorkManager and shows each due reminder as a
 * notification. schedule adds a unique 15-minute periodic job, cancel removes it, and runNow
 * queues a one-shot job under a separate unique name; all of them need a network connection. Each
 * run reads the token. No token ends in success, and 401 removes the token and cancels the
 * periodic job. Any other non-200 status or any exception asks for a retry. A 200 shows the
 * notifications and then refreshes app state.
 */
package tech.fenvirel.nura;

import storage.SecureStorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import core.AppInit;

import notifications.NotificationHelper;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Polls GET /api/device/due with the device token and shows any reminders the
 * server reports as due.
 */
public class ReminderWorker extends Worker {
  /**
   * Shared by schedule and cancel. runNow uses another name, so cancel never touches a queued
   * one-shot poll.
   */
  private static final String NAME = "nura_reminders";

  public ReminderWorker(Context context, WorkerParameters parameters) { super(context, parameters); }

  /** Periodic poll every 15 minutes. */
  public static void schedule(Context context) {
    // 15 minutes is WorkManager's minimum periodic interval.
    PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(ReminderWorker.class, 15L, TimeUnit.MINUTES);
    builder.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());
    // KEEP leaves an existing schedule alone, so repeated calls never reset its timing.
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, builder.build());
  }

  /** Cancels the periodic poll. */
  public static void cancel(Context context) {
    WorkManager.getInstance(context).cancelUniqueWork(NAME);
  }

  /** One-shot poll now. */
  public static void runNow(Context context) {
    OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(ReminderWorker.class);
    builder.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());
    // KEEP drops new requests while a one-shot poll is still queued or running.
    WorkManager.getInstance(context).enqueueUniqueWork("nura_reminders_now", ExistingWorkPolicy.KEEP, builder.build());
  }

  @Override
  public Result doWork() {
    Log.i("NuraReminder", "doWork");
    try {
      Context ctx = getApplicationContext();
      SecureStorage s = new SecureStorage(ctx);
      String token = s.readToken();
      // Success rather than retry, so an unlinked device does not keep polling with retries.
      if (token == null) {
        Log.i("NuraReminder", "no token"); // not linked yet
        return Result.success();
      }

      URL url = new URL("https://app.example/api/device/due");
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(30000);
      conn.setRequestProperty("Authorization", "Bearer " + token);
      int code = conn.getResponseCode();
      Log.i("NuraReminder", "poll -> " + code);
      if (code == 401) {
        // Token rejected: forget it and stop polling.
        SharedPreferences.Editor editor = s.prefs.edit();
        editor.remove("rtoken");
        editor.apply();
        // Only the periodic job is cancelled. Returning success keeps this run from being retried.
        cancel(ctx);
        conn.disconnect();
        return Result.success();
      }
      // Other status codes and any exception end with the same retry result.
      if (code != 200) { conn.disconnect(); return Result.retry(); }
      StringBuilder sb = new StringBuilder();
      // Reads the whole body in 2048-char chunks until read returns -1.
      try (InputStreamReader in = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
        char[] buf = new char[2048];
        int n;
        while ((n = in.read(buf)) > 0) sb.append(buf, 0, n);
      }
      conn.disconnect();
      JSONObject body = new JSONObject(sb.toString());
      // A missing or non-array "reminders" field shows nothing and the run still succeeds.
      JSONArray due = body.optJSONArray("reminders");
      if (due != null) {
        for (int i = 0; i < due.length(); i++) {
          JSONObject r = due.getJSONObject(i);
          // Each field has a default. The tag falls back to "key" and then to "r".
          NotificationHelper.showNotification(ctx,
              r.optString("title", "Nura"),
              r.optString("body", ""),
              r.optString("url", "/dashboard"),
              r.optString("tag", r.optString("key", "r")));
        }
      }
      // State is refreshed only after a poll succeeds.
      AppInit.refresh(ctx);
      return Result.success();
    } catch (Exception e) {
      Log.w("NuraReminder", "poll failed: " + e);
      // Network, HTTP-stream and JSON errors all end here and are retried.
      return Result.retry();
    }
  }
}
