/*
 * Answers HealthConnectManager's aggregate and readRecords from the records HealthStore keeps for
 * the running Application, posting each response on the caller's executor.
 */
package standin.health;

import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.AggregateResult;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.ReadRecordsRequest;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.TimeRangeFilter;
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord;
import android.health.connect.datatypes.AggregationType;
import android.health.connect.datatypes.InstantRecord;
import android.health.connect.datatypes.IntervalRecord;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.datatypes.units.Energy;
import android.os.OutcomeReceiver;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's Health Connect store behind HealthConnectManager: aggregate (steps
 * and active calories totals) and readRecords (by type and time range) over the records that
 * {@link HealthStore} holds for the running Application. Answers on the caller's executor.
 * A record counts when it lies in the filter's range [start, end).
 */
@Implements(value = HealthConnectManager.class, minSdk = 34)
public class ShadowHealthConnectManager {

  @Implementation
  protected <T> void aggregate(
      AggregateRecordsRequest<T> request,
      Executor executor,
      OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException> callback) {
    List<Record> records = HealthStore.records(RuntimeEnvironment.getApplication());
    Map<Integer, AggregateResult<?>> results = new HashMap<>();
    for (AggregationType<T> type : request.getAggregationTypes()) {
      int id = type.getAggregationTypeIdentifier();
      // Every aggregation type other than the steps total is summed as active calories here,
      // unlike the platform, which computes each requested type on its own.
      boolean steps = id == StepsRecord.STEPS_COUNT_TOTAL.getAggregationTypeIdentifier();
      long count = 0;
      double calories = 0;
      List<String> origins = new ArrayList<>();
      for (Record r : select(records, steps ? StepsRecord.class : ActiveCaloriesBurnedRecord.class,
          request.getTimeRangeFilter())) {
        if (steps) count += ((StepsRecord) r).getCount();
        else calories += ((ActiveCaloriesBurnedRecord) r).getEnergy().getInCalories();
        String origin = r.getMetadata().getDataOrigin().getPackageName();
        if (!origins.contains(origin)) origins.add(origin);
      }
      if (origins.isEmpty()) continue; // no matching records: the aggregate is absent
      AggregateResult<?> result = steps
          ? new AggregateResult<>(count) : new AggregateResult<>(Energy.fromCalories(calories));
      results.put(id, result.setDataOrigins(origins));
    }
    AggregateRecordsResponse<T> response = new AggregateRecordsResponse<>(results);
    executor.execute(() -> callback.onResult(response));
  }

  @Implementation
  protected <T extends Record> void readRecords(
      ReadRecordsRequest<T> request,
      Executor executor,
      OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException> callback) {
    ReadRecordsRequestUsingFilters<T> filters = (ReadRecordsRequestUsingFilters<T>) request;
    List<T> all = new ArrayList<>();
    for (Record r : select(HealthStore.records(RuntimeEnvironment.getApplication()),
        request.getRecordType(), filters.getTimeRangeFilter())) {
      all.add(request.getRecordType().cast(r));
    }
    Comparator<Record> byTime = Comparator.comparing(ShadowHealthConnectManager::start);
    all.sort(filters.isAscending() ? byTime : byTime.reversed());
    // One page: the app follows no page token.
    List<T> page = new ArrayList<>(all.subList(0, Math.min(all.size(), filters.getPageSize())));
    // Page token -1 is given even when records beyond the page size remain, unlike the platform,
    // which gives a token for the next page.
    ReadRecordsResponse<T> response = new ReadRecordsResponse<>(page, -1);
    executor.execute(() -> callback.onResult(response));
  }

  private static List<Record> select(List<Record> records, Class<?> type, TimeRangeFilter range) {
    List<Record> out = new ArrayList<>();
    for (Record r : records) {
      if (type.isInstance(r) && inRange(r, (TimeInstantRangeFilter) range)) out.add(r);
    }
    return out;
  }

  /** Whether the record lies in [start, end) of the filter; an interval may end at its end. */
  private static boolean inRange(Record r, TimeInstantRangeFilter range) {
    Instant start = start(r);
    if (start.isBefore(range.getStartTime())) return false;
    return r instanceof IntervalRecord
        ? !((IntervalRecord) r).getEndTime().isAfter(range.getEndTime())
        : start.isBefore(range.getEndTime());
  }

  private static Instant start(Record r) {
    return r instanceof IntervalRecord ? ((IntervalRecord) r).getStartTime() : ((InstantRecord) r).getTime();
  }
}
