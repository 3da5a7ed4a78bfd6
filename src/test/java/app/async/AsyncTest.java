/*
 * Tests the async helpers under Robolectric, each through what it visibly does. It covers
 * ResultFuture's single completion and its listeners, the thread naming, the lazy logger, and the
 * TaskRunnable branches chosen by its first argument. It also covers LimitedRunner's batching and
 * SerialRunner's ordering. queued collects tasks handed to a dispatcher or executor so a test runs
 * them by hand, and ran counts the tasks that actually ran.
 */
package app.async;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import androidx.health.platform.client.impl.ipc.ApiVersionException;
import androidx.work.ListenableWorker;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.futures.SettableFuture;
import callbacks.VersionCallback;
import client.ServiceClient;
import dispatch.LimitedRunner;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.*;
import kotlin.ResultKt;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CoroutineDispatcher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import workimpl.WorkerRunner;
import workutil.ForegroundRunner;
import workutil.SerialRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncTest {
    final Deque<Runnable> queued = new ArrayDeque<>();
    final AtomicInteger ran = new AtomicInteger();

    @Test
    public void resultFutureThreadsAndLogger() throws Exception {
        ResultFuture f = new ResultFuture();
        List<Object> seen = new ArrayList<>();
        // The listener added before completion runs when complete is called, and the one added
        // after runs at once on the direct executor. Both see isDone true, giving [true, true].
        f.addListener(() -> seen.add(f.isDone()), Runnable::run);
        assertTrue(f.complete(null));
        // The first completion wins: after complete(null) returns true, complete("x") and
        // cancel(true) both return false, and get returns null.
        assertFalse(f.complete("x"));
        f.addListener(() -> seen.add(f.isDone()), Runnable::run);
        assertEquals(List.of(true, true), seen);
        assertNull(f.get());
        assertFalse(f.cancel(true));
        ResultFuture c = new ResultFuture();
        // A cancel from another thread wakes the timed get, which throws CancellationException
        // instead of waiting out the five seconds.
        new Thread(() -> c.cancel(false)).start();
        assertThrows(CancellationException.class, () -> c.get(5, SECONDS));

        AtomicLong n = new AtomicLong(7);
        // The factories share a counter that each call reads and then increments. The first thread
        // takes 7, so the second is named with 8.
        new NamedThreadFactory(Thread::new, n).newThread(null);
        assertEquals("HealthData-HealthDataSdkService-8",
                new NamedThreadFactory(Thread::new, n).newThread(null).getName());
        LazyLogger lazy = new LazyLogger(AsyncTest.class);
        // The logger field is null until getLogger fills it, and getLogger returns that same
        // object.
        assertNull(lazy.logger);
        assertSame(lazy.getLogger(), lazy.logger);
        assertEquals(AsyncTest.class.getName(), lazy.logger.getName());
    }

    /**
     * Runs TaskRunnable group 0 on source with a VersionCallback that requires version 3, and
     * returns the callback's result future for the test to inspect.
     */
    ResultFuture run0(ServiceClient client, ResultFuture source) {
        VersionCallback cb = new VersionCallback();
        cb.result = new ResultFuture();
        cb.client = client;
        cb.minVersion = 3;
        new TaskRunnable(0, source, cb).run();
        return (ResultFuture) cb.result;
    }

    @Test
    public void group0PassesFailureOnOrChecksVersion() {
        List<String> posted = new ArrayList<>();
        ServiceClient client = new ServiceClient();
        client.handlerHolder = new ServiceClient.HandlerHolder();
        // The handler records each message as its what followed by the simple class name of its
        // obj, for example "3CancelRequest".
        client.handlerHolder.handler = new Handler(Looper.getMainLooper(),
                m -> posted.add(m.what + m.obj.getClass().getSimpleName()));
        Exception boom = new Exception();
        ResultFuture failed = new ResultFuture();
        failed.setFailure(boom);
        // A failed source passes its cause straight through to the result.
        assertSame(boom, assertThrows(ExecutionException.class, run0(client, failed)::get).getCause());
        ResultFuture old = new ResultFuture();
        old.complete(2);
        // Version 2 is below the minimum of 3, so the result fails with ApiVersionException.
        assertTrue(assertThrows(ExecutionException.class, run0(client, old)::get).getCause()
                instanceof ApiVersionException);
        ResultFuture ok = new ResultFuture();
        ok.complete(3);
        // At version 3 the result stays pending while two messages are posted to the main looper.
        // Idling the looper delivers them in order, with cancel before execute.
        assertFalse(run0(client, ok).isDone());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("3CancelRequest", "3ExecuteRequest"), posted);

        VersionCallback cb = new VersionCallback();
        // toString wraps the callback's own toString.
        assertEquals("TaskRunnable{" + cb + "}", new TaskRunnable(0, null, cb).toString());
    }

    @Test
    public void group3KeepsResultOnNullAndAlwaysFinishes() {
        // A null result leaves the worker's earlier result (retry here) in place, and a cancelled
        // future still marks its runner finished.
        WorkerRunner nul = new WorkerRunner(), cancelled = new WorkerRunner();
        nul.spec = new WorkSpec("id", "W");
        ListenableWorker.Result retry = ListenableWorker.Result.retry();
        nul.result = retry;
        nul.future.set(null);
        cancelled.future.cancel(false);
        new TaskRunnable(3, "id", nul).run();
        new TaskRunnable(3, "id", cancelled).run();
        assertSame(retry, nul.result);
        assertTrue(nul.finished && cancelled.finished);
    }

    @Test
    public void group5CancelsOrResumes() {
        List<Object> calls = new ArrayList<>();
        // The proxy records each continuation call as its method name followed by its first
        // argument.
        Object k = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CancellableContinuation.class},
                (p, m, a) -> calls.addAll(Arrays.asList(m.getName(), a[0])));
        ResultFuture cancelled = new ResultFuture(), failed = new ResultFuture(), ok = new ResultFuture();
        cancelled.cancel(false);
        Exception boom = new Exception();
        failed.setFailure(boom);
        ok.complete("v");
        for (ResultFuture f : List.of(cancelled, failed, ok)) {
            new TaskRunnable(5, f, k).run();
        }
        // A cancelled future cancels the continuation with a null cause, and a failed one resumes
        // it with a Result failure holding the cause. A completed one resumes it with the value.
        assertEquals(Arrays.asList("cancel", null, "resumeWith", ResultKt.createFailure(boom),
                "resumeWith", "v"), calls);
    }

    @Test
    public void group6HandsBackAfter16Tasks() {
        // This dispatcher only queues tasks, so nothing runs until the test polls them; the limit
        // is 1.
        LimitedRunner limited = new LimitedRunner(new CoroutineDispatcher() {
            @Override
            public void dispatch(CoroutineContext c, Runnable r) {
                queued.add(r);
            }
        }, 1);
        // The first task counts and then throws, to show that a throwing task does not stop the
        // batch.
        limited.dispatch(EmptyCoroutineContext.INSTANCE, () -> {
            ran.incrementAndGet();
            throw new IllegalStateException();
        });
        for (int i = 0; i < 19; i++) {
            limited.dispatch(EmptyCoroutineContext.INSTANCE, ran::incrementAndGet);
        }
        List<Throwable> handled = new ArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> handled.add(e));
        // One run executes 16 tasks, the throwing one included, and reports its exception to the
        // thread's handler. The other four go back as a new queued task, and the old handler is
        // restored afterwards.
        queued.poll().run();
        Thread.currentThread().setUncaughtExceptionHandler(old);
        assertEquals(16, ran.get());
        assertTrue(handled.get(0) instanceof IllegalStateException);
        // The second run finishes the remaining four, making 20, and queues nothing more.
        queued.poll().run();
        assertEquals(20, ran.get());
        assertTrue(queued.isEmpty());
    }

    @Test
    public void group8SchedulesNextEvenWhenTaskThrows() {
        // SerialRunner hands its tasks to queued::add one at a time.
        SerialRunner serial = new SerialRunner(queued::add);
        serial.execute(() -> {
            throw new IllegalStateException();
        });
        serial.execute(ran::incrementAndGet);
        // The first task's exception reaches the caller, yet the second task was still queued and
        // runs when polled.
        assertThrows(IllegalStateException.class, () -> queued.poll().run());
        queued.poll().run();
        assertEquals(1, ran.get());
    }

    @Test
    public void defaultGroupFailsOnNullForegroundInfo() {
        // A null foreground info fails the runner's future with IllegalStateException.
        ForegroundRunner r = new ForegroundRunner();
        r.spec = new WorkSpec("id", "W");
        SettableFuture<Object> info = SettableFuture.create();
        info.set(null);
        new TaskRunnable(9, info, r).run();
        assertTrue(assertThrows(ExecutionException.class, r.future::get).getCause()
                instanceof IllegalStateException);
    }
}
