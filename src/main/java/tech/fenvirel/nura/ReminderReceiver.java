package tech.fenvirel.nura;

import storage.SecureStorage;

import core.AppInit;

import notifications.NotificationHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * On the reminder alarm, polls the server for due reminders and shows them. On
 * every broadcast it then refreshes the app state and re-schedules the periodic worker.
 */
public class ReminderReceiver extends BroadcastReceiver {
  private static final String TAG = "NuraReminder";
  private static final int NET_TIMEOUT_MS = 15000;
  private static final int NET_READ_TIMEOUT_MS = 20000;

  @Override
  public void onReceive(final Context context, final Intent intent) {
    // Network work runs off the main thread; goAsync keeps the broadcast alive until it is done.
    String action = intent == null ? null : intent.getAction();
    // The application context is used because the thread outlives this onReceive call.
    final Context app = context.getApplicationContext();
    final PendingResult result = goAsync();
    new Thread(() -> {
      try {
        // A null intent or another action skips the poll, but the refresh and rescheduling still
        // run.
        if ("tech.fenvirel.nura.REMINDER_ALARM".equals(action)) {
          try {
            showDue(app);
          } catch (Exception e) {
            // A failed poll still lets the refresh and rescheduling run.
            Log.w(TAG, "alarm poll failed: " + e);
          }
        }
        AppInit.refresh(app);
        ReminderWorker.schedule(app);
      } catch (Exception e) {
        Log.w(TAG, "receiver failed: " + e);
      } finally {
        // Must run on every path, or the pending broadcast result is never completed.
        result.finish();
      }
    }).start();
  }

  /**
   * Every failure propagates to onReceive, which logs it and goes on. A 401 here leaves the
   * stored token in place.
   */
  private static void showDue(Context context) throws IOException, GeneralSecurityException, JSONException {
    String token = new SecureStorage(context).readToken();
    if (token == null) return;
    URL url = new URL("https://app.example/api/device/due");
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setConnectTimeout(NET_TIMEOUT_MS);
    conn.setReadTimeout(NET_READ_TIMEOUT_MS);
    conn.setRequestProperty("Authorization", "Bearer " + token);
    int code = conn.getResponseCode();
    Log.i(TAG, "alarm poll -> " + code);
    // Any non-200 response shows nothing.
    if (code != 200) { conn.disconnect(); return; }
    StringBuilder sb = new StringBuilder();
    try (InputStreamReader in = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
      char[] buf = new char[2048];
      int n;
      while ((n = in.read(buf)) > 0) sb.append(buf, 0, n);
    }
    conn.disconnect();
    JSONObject body = new JSONObject(sb.toString());
    JSONArray due = body.optJSONArray("reminders");
    // A body without "reminders" shows nothing.
    if (due == null) return;
    for (int i = 0; i < due.length(); i++) {
      JSONObject r = due.getJSONObject(i);
      NotificationHelper.showNotification(context,
          r.optString("title", "Nura"), r.optString("body", ""),
          r.optString("url", "/dashboard"), r.optString("tag", r.optString("key", "r")));
    }
  }
}
