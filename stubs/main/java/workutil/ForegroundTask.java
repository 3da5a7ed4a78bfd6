package workutil;

import android.content.Context;

import androidx.work.ForegroundInfo;
import androidx.work.impl.utils.futures.SettableFuture;

import java.util.UUID;

/**
 * Stand-in for WorkManager's internal foreground update task. The library starts the foreground
 * service and then completes the future; this stand-in only completes it.
 */
public final class ForegroundTask implements Runnable {
    private final SettableFuture future;

    public ForegroundTask(ForegroundSetter setter, SettableFuture future, UUID id,
            ForegroundInfo foreground, Context context) {
        this.future = future;
    }

    @Override
    public void run() {
        future.set(null);
    }
}
