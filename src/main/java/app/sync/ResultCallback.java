/*
 * Turns one asynchronous Health Connect reply into values that a waiting thread can read. The
 * caller hands in two shared references and a latch, waits on the latch, then reads the result or
 * the error. kind selects how the response is cast and unpacked, and either callback ends by
 * counting the latch down once.
 */
package app.sync;

import android.health.connect.AggregateRecordsResponse;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord;
import android.health.connect.datatypes.StepsRecord;
import android.os.OutcomeReceiver;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Receives one Health Connect answer for awaitResult: kind 0 the steps total, 1 the active
 * calories total, 2 the records read.
 */
public final class ResultCallback implements OutcomeReceiver {
    public final AtomicReference result;
    public final CountDownLatch latch;
    public final AtomicReference error;
    public final int kind;

    public ResultCallback(AtomicReference result, CountDownLatch latch, AtomicReference error, int kind) {
        this.result = result;
        this.latch = latch;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public void onResult(Object response) {
        // The finally counts the latch down even when the cast or the get throws, so a waiter is
        // not left blocked; the exception then leaves onResult with result unset.
        try {
            switch (kind) {
                case 0 -> result.set(((AggregateRecordsResponse) response).get(StepsRecord.STEPS_COUNT_TOTAL));
                case 1 -> result.set(((AggregateRecordsResponse) response).get(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL));
                default -> result.set(((ReadRecordsResponse) response).getRecords());
            }
        } finally {
            latch.countDown();
        }
    }

    @Override
    public void onError(Throwable e) {
        // error is set before countDown, so a thread released by the latch sees it.
        error.set(e);
        latch.countDown();
    }
}
