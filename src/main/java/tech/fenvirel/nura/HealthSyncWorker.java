package tech.fenvirel.nura;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.d_2;
import androidx.work.h_2;
import androidx.work.o_2;
import androidx.work.t;
import androidx.work.z_2;

import collections.CollectionHelpers;
import model.WorkSpecRecord;
import app.sync.HealthConnectUtil;
import workimpl.WorkService;
import workrequest.RequestBuilder;
import workutil.CancelWorkTask;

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
    RequestBuilder builder = new t(HealthSyncWorker.class, 1L, TimeUnit.HOURS);
    Set emptySet = CollectionHelpers.toSet(new LinkedHashSet<>());
    // Constraints go on the spec before build(), so the built request carries them.
    d_2 constraints = new d_2(2, false, false, false, false, -1L, -1L, emptySet);
    ((WorkSpecRecord) builder.spec).constraints = constraints;
    z_2 request = (z_2) builder.build();
    // All scheduling and cancelling go through NAME, so both refer to the same unique periodic
    // work.
    WorkService.getInstance(context)
        .enqueueUniquePeriodic(NAME, request);
  }

  public static void cancel(Context context) {
    WorkService service = WorkService.getInstance(context);
    CancelWorkTask cancelTask = new CancelWorkTask(service, NAME, true);
    // The cancel runs on the service's task executor, not on the calling thread.
    service.taskExecutor.execute(cancelTask);
  }

  @Override
  public androidx.work.p_2 doWork() {
    // The sync runs synchronously on the worker's background thread.
    HealthConnectUtil.syncHealthData(getApplicationContext(), 3);
    return new o_2(h_2.c);
  }
}
