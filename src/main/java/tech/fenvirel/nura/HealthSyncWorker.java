/*
 * Registers and removes a unique hourly WorkManager job named nura_health_sync that runs only with
 * a network connection, and on each run calls syncHealthData with the application context.
 */
package tech.fenvirel.nura;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.sync.HealthConnectUtil;

import java.util.concurrent.TimeUnit;

/** Periodic background Health Connect sync, run hourly. */
public class HealthSyncWorker extends Worker {
  private static final String NAME = "nura_health_sync";

  public HealthSyncWorker(Context context, WorkerParameters params) {
    super(context, params);
  }

  public static void schedule(Context context) {
    PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(HealthSyncWorker.class, 1L, TimeUnit.HOURS);
    builder.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());
    // KEEP leaves an already enqueued job of this name in place, so calling schedule again does
    // not restart its period.
    WorkManager.getInstance(context)
        .enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, builder.build());
  }

  public static void cancel(Context context) {
    WorkManager.getInstance(context).cancelUniqueWork(NAME);
  }

  @Override
  public Result doWork() {
    HealthConnectUtil.syncHealthData(getApplicationContext(), 3);
    // Success is reported whenever syncHealthData returns normally, whatever it did.
    return Result.success();
  }
}
