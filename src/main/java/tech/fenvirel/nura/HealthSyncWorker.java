package tech.fenvirel.nura;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import kotlin.collections.CollectionsKt;
import app.sync.HealthConnectUtil;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Periodic background Health Connect sync, run hourly. */
public class HealthSyncWorker extends Worker {
  private static final String NAME = "nura_health_sync";

  public HealthSyncWorker(Context context, WorkerParameters params) {
    super(context, params);
  }

  public static void schedule(Context context) {
    // A periodic request every hour.
    PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(HealthSyncWorker.class, 1L, TimeUnit.HOURS);
    Set emptySet = CollectionsKt.toSet(new LinkedHashSet<>());
    // Constraints go on the spec before build(), so the built request carries them.
    Constraints constraints = new Constraints(NetworkType.CONNECTED, false, false, false, false, -1L, -1L, emptySet);
    builder.setConstraints(constraints);
    PeriodicWorkRequest request = builder.build();
    // All scheduling and cancelling go through NAME, so both refer to the same unique periodic
    // work.
    WorkManager.getInstance(context)
        .enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, request);
  }

  public static void cancel(Context context) {
    WorkManager service = WorkManager.getInstance(context);
    // The cancel runs on the service's task executor, not on the calling thread.
    service.cancelUniqueWork(NAME);
  }

  @Override
  public Result doWork() {
    // The sync runs synchronously on the worker's background thread.
    HealthConnectUtil.syncHealthData(getApplicationContext(), 3);
    return Result.success();
  }
}
