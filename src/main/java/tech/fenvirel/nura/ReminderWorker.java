package tech.fenvirel.nura;

import request.WorkRequestBuilder;

import security.SecureStorage;

import util.SetUtils;

import crypto.EncryptedPrefs;
import crypto.PrefsEditor;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.d_2;
import androidx.work.h_2;
import androidx.work.n_2;
import androidx.work.o_2;
import androidx.work.p_2;
import androidx.work.t;
import androidx.work.u;
import androidx.work.z_2;

import core.AppInit;

import notifications.NotificationHelper;

import scheduling.UniqueWorkChain;
import scheduling.WorkQueue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import model.WorkSpec;

import jobs.CancelWorkTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Polls GET /api/device/due with the device token and shows any reminders the
 * server reports as due.
 */
public class ReminderWorker extends Worker {
  /**
   * Shared by schedule and cancel, so both address the same periodic work.
   */
  private static final String NAME = "nura_reminders";

  public ReminderWorker(Context context, WorkerParameters parameters) { super(context, parameters); }

  /** Periodic poll every 15 minutes. */
  public static void schedule(Context context) {
    // The periodic interval is 15 minutes.
    WorkRequestBuilder builder = new t(ReminderWorker.class, 15L, TimeUnit.MINUTES);
    Set triggers = SetUtils.toSet(new LinkedHashSet<>());
    d_2 constraints = new d_2(2, false, false, false, false, -1L, -1L, triggers);
    ((WorkSpec) builder.spec).constraints = constraints;
    z_2 request = (z_2) builder.build();
    WorkQueue.getInstance(context).enqueueUniquePeriodic(NAME, request);
  }

  /** Cancels the periodic poll. */
  public static void cancel(Context context) {
    WorkQueue workQueue = WorkQueue.getInstance(context);
    // Cancels by NAME, the name schedule uses. The task runs on the queue's executor, so this call
    // does not wait for it.
    CancelWorkTask task = new CancelWorkTask(workQueue, NAME, true);
    workQueue.executor.execute(task);
  }

  /** One-shot poll now. */
  public static void runNow(Context context) {
    WorkQueue workQueue = WorkQueue.getInstance(context);
    WorkRequestBuilder builder = new t(ReminderWorker.class);
    Set triggers = SetUtils.toSet(new LinkedHashSet<>());
    d_2 constraints = new d_2(2, false, false, false, false, -1L, -1L, triggers);
    ((WorkSpec) builder.spec).constraints = constraints;
    List list = Collections.singletonList((u) builder.build());
    // Enqueued under its own name, distinct from NAME.
    new UniqueWorkChain(workQueue, "nura_reminders_now", 1, list).enqueue();
  }

  @Override
  public p_2 doWork() {
    Log.i("NuraReminder", "doWork");
    try {
      Context ctx = getApplicationContext();
      SecureStorage s = new SecureStorage(ctx);
      String token = s.readToken();
      // With no token the work ends with the same result as a completed poll, without any network
      // call.
      if (token == null) {
        Log.i("NuraReminder", "no token"); // not linked yet
        return new o_2(h_2.c);
      }

      URL url = new URL("https://app.example/api/device/due");
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(30000);
      conn.setRequestProperty("Authorization", "Bearer " + token);
      int code = conn.getResponseCode();
      Log.i("NuraReminder", "poll -> " + code);
      // A rejected token is removed from storage, the same "rtoken" entry the unlink link removes,
      // and the periodic poll is cancelled.
      if (code == 401) {
        // Token rejected: forget it and stop polling.
        PrefsEditor editor = (PrefsEditor) ((EncryptedPrefs) s.prefs).edit();
        editor.remove("rtoken");
        editor.apply();
        cancel(ctx);
        conn.disconnect();
        return new o_2(h_2.c);
      }
      // Other status codes and any exception end with the same n_2 result.
      if (code != 200) { conn.disconnect(); return new n_2(); }
      StringBuilder sb = new StringBuilder();
      try (InputStream in = conn.getInputStream()) {
        byte[] buf = new byte[2048];
        int n;
        while ((n = in.read(buf)) > 0) sb.append(new String(buf, 0, n, StandardCharsets.UTF_8));
      }
      conn.disconnect();
      JSONObject body = new JSONObject(sb.toString());
      JSONArray due = body.optJSONArray("reminders");
      // With no "reminders" array nothing is shown, but app state is still refreshed.
      if (due != null) {
        for (int i = 0; i < due.length(); i++) {
          JSONObject r = due.getJSONObject(i);
          NotificationHelper.showNotification(ctx,
              r.optString("title", "Nura"),
              r.optString("body", ""),
              r.optString("url", "/dashboard"),
              r.optString("tag", r.optString("key", "r")));
        }
      }
      // Reached only after a 200 response was read and parsed.
      AppInit.refresh(ctx);
      return new o_2(h_2.c);
    } catch (Exception e) {
      Log.w("NuraReminder", "poll failed: " + e);
      return new n_2();
    }
  }
}
