/*
 * Packs several unrelated deferred jobs into one Runnable: the group field picks the branch in
 * run, and each branch casts task and ctx to the types it needs, so a TaskRunnable must be built
 * with objects that match its group or run throws ClassCastException. The branches forward a
 * version-check result to a service client, start and finish work runners, listen for work
 * constraints, schedule work, resume a coroutine from a future, drain limited or serial queues,
 * and set foreground info. Only group 6 writes task back, replacing it with each next queued job.
 */
package app.async;

import android.content.Context;
import android.os.Handler;

import androidx.health.platform.client.impl.ipc.ApiVersionException;
import androidx.health.platform.client.impl.ipc.RemoteFutureOperation;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.Logger;
import androidx.work.Worker;
import androidx.work.impl.constraints.WorkConstraintsTrackerKt;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecKt;
import androidx.work.impl.utils.futures.SettableFuture;

import callbacks.VersionCallback;
import client.ServiceClient;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.common.util.concurrent.internal.InternalFutureFailureAccess;
import constraints.ConstraintMonitor;
import dispatch.LimitedRunner;
import kotlin.ResultKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineExceptionHandlerKt;
import model.ExecutorHolder;
import model.StringHelper;
import model.ValueNode;
import requests.CancelRequest;
import requests.ExecuteRequest;
import scheduling.DeferredScheduler;
import workimpl.WorkerRunner;
import workutil.ForegroundRunner;
import workutil.ForegroundSetter;
import workutil.ForegroundTask;
import workutil.SerialRunner;

import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Runs one of several deferred tasks, chosen by {@link #group}.
 */
public final class TaskRunnable implements Runnable {

    public final int group;
    /**
     * Not final because group 6 replaces it with each next job it takes from the queue.
     */
    public Object task;
    public final Object ctx;

    public TaskRunnable(int group, Object task, Object ctx) {
        this.group = group;
        this.task = task;
        this.ctx = ctx;
    }

    /**
     * Sets the same fields as the other constructor, with the arguments in a different order;
     * reversed is not read.
     */
    public TaskRunnable(Object ctx, Object task, int group, boolean reversed) {
        this.group = group;
        this.ctx = ctx;
        this.task = task;
    }

    @Override
    public void run() {
        switch (group) {
            case 0 -> {
                CallbackFuture callbackFuture = (CallbackFuture) task;
                VersionCallback obj = (VersionCallback) ctx;
                // An internal future that is already in a failed state passes its exception
                // straight to the result, without going through getDone.
                if (callbackFuture instanceof InternalFutureFailureAccess origFuture) {
                    BaseFuture base = (BaseFuture) origFuture;
                    Throwable ex = base instanceof InternalFuture
                            && base.value instanceof FailureState failure
                            ? failure.exception : null;
                    if (ex != null) {
                        ((ResultFuture) obj.result).setFailure(ex);
                        return;
                    }
                }
                Object done;
                try {
                    // getDone does not wait; an ExecutionException is unwrapped to its cause, and
                    // any other throwable, such as a cancellation, fails the result as it is.
                    done = Futures.getDone(callbackFuture);
                } catch (ExecutionException e) {
                    ((ResultFuture) obj.result).setFailure(e.getCause());
                    return;
                } catch (Throwable e) {
                    ((ResultFuture) obj.result).setFailure(e);
                    return;
                }
                int attempt = (Integer) done;
                ResultFuture future = (ResultFuture) obj.result;
                ServiceClient manager = (ServiceClient) obj.client;
                int minVersion = obj.minVersion;
                // Example: a done value of 2 with minVersion 3 posts a cancel and fails with
                // ApiVersionException. A value of 3 or more posts the execute request.
                if (attempt < minVersion) {
                    // The request is posted to the client's handler, so it is processed on that
                    // handler's looper thread rather than here.
                    CancelRequest cancel = new CancelRequest(manager.serviceKey);
                    Handler handler = manager.handlerHolder.handler;
                    handler.sendMessage(handler.obtainMessage(3, cancel));
                    future.setFailure(new ApiVersionException(attempt, minVersion));
                } else {
                    // Hands the caller's result future to the execute request instead of
                    // completing it here.
                    ExecuteRequest execute = new ExecuteRequest(manager, manager.serviceKey,
                            (RemoteFutureOperation) obj.request, future);
                    Handler handler = manager.handlerHolder.handler;
                    handler.sendMessage(handler.obtainMessage(3, execute));
                }
            }
            case 1 -> {
                var future = (SettableFuture) task;
                try {
                    // Any throwable from getForegroundInfo, unchecked ones included, ends up in
                    // the future instead of escaping run.
                    var v = ((Worker) ctx).getForegroundInfo();
                    future.set(v);
                } catch (Throwable e) {
                    future.setException(e);
                }
            }
            case 2 -> {
                // Nothing to start once the runner's future has been cancelled.
                if (((WorkerRunner) ctx).future.isCancelled()) {
                    return;
                }
                try {
                    ((SettableFuture) task).get();
                    Logger.get().debug(WorkerRunner.TAG, "Starting work for " + ((WorkerRunner) ctx).spec.workerClassName);
                    var d = ((WorkerRunner) ctx);
                    var future = d.worker.startWork();
                    // setFuture ties the runner's future to the worker's own future, so its result
                    // or cancellation carries over.
                    d.future.setFuture(future);
                } catch (Throwable e) {
                    ((WorkerRunner) ctx).future.setException(e);
                }
            }
            case 3 -> {
                var workSpecId = (String) task;
                var d = (WorkerRunner) ctx;
                try {
                    ListenableWorker.Result result = d.future.get();
                    // A null result is logged and leaves d.result as it was.
                    if (result == null) {
                        Logger.get().error(WorkerRunner.TAG,
                                d.spec.workerClassName + " returned a null result. Treating it as a failure.");
                    } else {
                        Logger.get().debug(WorkerRunner.TAG, d.spec.workerClassName + " returned a " + result + ".");
                        d.result = result;
                    }
                } catch (CancellationException e) {
                    Logger.get().info(WorkerRunner.TAG, workSpecId + " was cancelled", e);
                } catch (InterruptedException e) {
                    Logger.get().error(WorkerRunner.TAG, workSpecId + " failed because it threw an exception/error", e);
                } catch (ExecutionException e) {
                    Logger.get().error(WorkerRunner.TAG, workSpecId + " failed because it threw an exception/error", e);
                } finally {
                    // finish runs on every path, including cancellation and failure.
                    d.finish();
                }
            }
            case 7 -> {
                var dispatcher = ((ConstraintMonitor) ctx).workService.processor;
                var workSpecId = (String) task;
                WorkSpec spec = null;
                // The spec is copied out under the dispatcher's lock, which is released before the
                // monitor's lock is taken, so this branch never holds both locks at once.
                synchronized (dispatcher.lock) {
                    WorkerRunner workerWrapper = dispatcher.findRunner(workSpecId);
                    if (workerWrapper != null) {
                        spec = workerWrapper.spec;
                    }
                }
                // Nothing happens when no runner matches the id or when its spec has no
                // constraints.
                if (spec != null && spec.hasConstraints()) {
                    synchronized (((ConstraintMonitor) ctx).lock) {
                        ((ConstraintMonitor) ctx).specs.put(WorkSpecKt.generationalId(spec), spec);
                        var constraint = ((ConstraintMonitor) ctx);
                        var controller = WorkConstraintsTrackerKt.listen(constraint.trackers,
                                spec, (CoroutineDispatcher) ((ExecutorHolder) constraint.executors).dispatcher, constraint);
                        ((ConstraintMonitor) ctx).jobs.put(WorkSpecKt.generationalId(spec), controller);
                    }
                }
            }
            case 6 -> {
                var st = ((LimitedRunner) ctx);
                for (var iteration = 0; ; ) {
                    // Each job's exception goes to the coroutine exception handler, so one failure
                    // does not end the loop.
                    try {
                        ((Runnable) task).run();
                    } catch (Throwable e) {
                        CoroutineExceptionHandlerKt.handleCoroutineException(EmptyCoroutineContext.INSTANCE, e);
                    }
                    var next = st.nextTask();
                    if (next == null) {
                        break;
                    }
                    task = next;
                    // After 16 tasks, hand the rest back to the dispatcher.
                    if (++iteration >= 16) {
                        // Example: after the 16th job finishes and a 17th is taken, iteration
                        // reaches 16; task already holds the 17th job, so it runs first when this
                        // runnable is dispatched again.
                        st.dispatcher.dispatch(st, this);
                        break;
                    }
                }
            }
            case 4 -> {
                var spec = (WorkSpec) task;
                Logger.get().debug(DeferredScheduler.TAG, "Scheduling work " + spec.id);
                ((DeferredScheduler) ctx).scheduler.schedule(spec);
            }
            case 5 -> {
                var v = (ResultFuture) task;
                var interop = (CancellableContinuation) ctx;
                // A cancelled future cancels the continuation with no cause; otherwise the value
                // is awaited while ignoring interrupts.
                if (v.value instanceof CancelledState) {
                    interop.cancel(null);
                } else {
                    try {
                        // On the JVM a successful Kotlin Result is the bare value, so passing it
                        // resumes normally; an ExecutionException's cause is wrapped by
                        // createFailure so the continuation resumes with a failure.
                        interop.resumeWith(Uninterruptibles.getUninterruptibly(v));
                    } catch (ExecutionException e) {
                        var t = e.getCause();
                        Intrinsics.checkNotNull(t);
                        interop.resumeWith(ResultKt.createFailure(t));
                    }
                }
            }
            case 8 -> {
                // The next serial job is scheduled in finally, under the runner's lock, so a
                // throwing job does not stall the queue.
                try {
                    ((Runnable) ctx).run();
                } finally {
                    var ld = ((SerialRunner) task);
                    synchronized (ld.lock) {
                        ld.scheduleNext();
                    }
                }
            }
            // Every other group value lands here; it waits on the foreground-info future before
            // updating the notification.
            default -> {
                // Nothing to update once the runner's future has been cancelled.
                if (((ForegroundRunner) ctx).future.isCancelled()) {
                    return;
                }
                try {
                    var future = (SettableFuture) task;
                    var foreground = (ForegroundInfo) future.get();
                    // A missing ForegroundInfo becomes an IllegalStateException, which the catch
                    // turns into a failure of the runner's future.
                    if (foreground == null) {
                        var error = "Worker was marked important ("
                                + ((ForegroundRunner) ctx).spec.workerClassName + ") but did not provide ForegroundInfo";
                        throw new IllegalStateException(error);
                    }
                    Logger.get().debug(ForegroundRunner.TAG, "Updating notification for "
                            + ((ForegroundRunner) ctx).spec.workerClassName);
                    var m = ((ForegroundRunner) ctx);
                    SettableFuture target = m.future;
                    ForegroundSetter setter = m.setter;
                    Context context = m.context;
                    UUID id = m.worker.getId();
                    // A fresh future is handed to the ForegroundTask that runs on the setter's
                    // executor, and the runner's future is set to follow it.
                    SettableFuture expedited = SettableFuture.create();
                    ForegroundTask update = new ForegroundTask(setter, expedited, id, foreground, context);
                    setter.taskExecutor.execute(update);
                    target.setFuture(expedited);
                } catch (Throwable e) {
                    ((ForegroundRunner) ctx).future.setException(e);
                }
            }
        }
    }

    @Override
    public String toString() {
        // Only group 0 has a custom form, which is the class's simple name followed by a node
        // holding the version callback; other groups fall back to Object.toString.
        return switch (group) {
            case 0 -> {
                StringHelper helper = new StringHelper(TaskRunnable.class.getSimpleName());
                ValueNode node = new ValueNode(0);
                ((ValueNode) helper.tail).next = node;
                helper.tail = node;
                node.value = (VersionCallback) ctx;
                yield helper.toString();
            }
            default -> super.toString();
        };
    }
}
