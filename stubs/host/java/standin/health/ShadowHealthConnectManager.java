package standin.health;

import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.AggregateResult;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.LocalTimeRangeFilter;
import android.health.connect.ReadRecordsRequest;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.TimeRangeFilter;
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord;
import android.health.connect.datatypes.AggregationType;
import android.health.connect.datatypes.DataOrigin;
import android.health.connect.datatypes.InstantRecord;
import android.health.connect.datatypes.IntervalRecord;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.datatypes.units.Energy;
import android.os.OutcomeReceiver;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
      boolean steps = id == StepsRecord.STEPS_COUNT_TOTAL.getAggregationTypeIdentifier();
      boolean kcal = id == ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL.getAggregationTypeIdentifier();
      if (!steps && !kcal) {
        fail(executor, callback, HealthConnectException.ERROR_UNSUPPORTED_OPERATION,
            "aggregation type " + id + " is not kept by this store");
        return;
      }
      long count = 0;
      double calories = 0;
      List<String> origins = new ArrayList<>();
      for (Record r : select(records, steps ? StepsRecord.class : ActiveCaloriesBurnedRecord.class,
          request.getTimeRangeFilter(), request.getDataOriginsFilters())) {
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
    if (!(request instanceof ReadRecordsRequestUsingFilters)) {
      fail(executor, callback, HealthConnectException.ERROR_UNSUPPORTED_OPERATION,
          "only ReadRecordsRequestUsingFilters is supported");
      return;
    }
    ReadRecordsRequestUsingFilters<T> filters = (ReadRecordsRequestUsingFilters<T>) request;
    List<T> all = new ArrayList<>();
    for (Record r : select(HealthStore.records(RuntimeEnvironment.getApplication()),
        request.getRecordType(), filters.getTimeRangeFilter(), filters.getDataOrigins())) {
      all.add(request.getRecordType().cast(r));
    }
    Comparator<Record> byTime = Comparator.comparing(ShadowHealthConnectManager::start);
    all.sort(filters.isAscending() ? byTime : byTime.reversed());
    // Page token: the next page's offset shifted left by one; bit 0 set for descending order, as
    // the platform reads it (it takes the order of a follow-up request from that bit). -1: no more.
    long token = filters.getPageToken();
    int from = token < 0 ? 0 : (int) Math.min(all.size(), token >> 1);
    int to = Math.min(all.size(), from + Math.max(1, filters.getPageSize()));
    long next = to < all.size() ? ((long) to << 1) | (filters.isAscending() ? 0 : 1) : -1;
    ReadRecordsResponse<T> response = new ReadRecordsResponse<>(new ArrayList<>(all.subList(from, to)), next);
    executor.execute(() -> callback.onResult(response));
  }

  private static List<Record> select(
      List<Record> records, Class<?> type, TimeRangeFilter range, Set<DataOrigin> origins) {
    Set<String> packages = new LinkedHashSet<>();
    if (origins != null) for (DataOrigin o : origins) packages.add(o.getPackageName());
    List<Record> out = new ArrayList<>();
    for (Record r : records) {
      if (!type.isInstance(r) || !inRange(r, range)) continue;
      if (!packages.isEmpty() && !packages.contains(r.getMetadata().getDataOrigin().getPackageName())) continue;
      out.add(r);
    }
    return out;
  }

  /** Whether the record lies in [start, end) of the filter (local times use the record's offsets). */
  private static boolean inRange(Record r, TimeRangeFilter range) {
    if (range == null) return true;
    Instant start = start(r);
    Instant end = r instanceof IntervalRecord ? ((IntervalRecord) r).getEndTime() : start;
    boolean interval = r instanceof IntervalRecord;
    if (range instanceof TimeInstantRangeFilter) {
      TimeInstantRangeFilter f = (TimeInstantRangeFilter) range;
      return within(start, end, interval, f.getStartTime(), f.getEndTime());
    }
    if (range instanceof LocalTimeRangeFilter) {
      LocalTimeRangeFilter f = (LocalTimeRangeFilter) range;
      ZoneOffset startOffset = interval
          ? ((IntervalRecord) r).getStartZoneOffset() : ((InstantRecord) r).getZoneOffset();
      ZoneOffset endOffset = interval ? ((IntervalRecord) r).getEndZoneOffset() : startOffset;
      return within(LocalDateTime.ofInstant(start, startOffset), LocalDateTime.ofInstant(end, endOffset),
          interval, f.getStartTime(), f.getEndTime());
    }
    throw new IllegalArgumentException("unknown time range filter " + range);
  }

  private static <C extends Comparable<? super C>> boolean within(
      C start, C end, boolean interval, C from, C to) {
    if (from != null && start.compareTo(from) < 0) return false;
    if (to == null) return true;
    // An interval may end exactly at the range's end; an instant must be before it.
    return interval ? end.compareTo(to) <= 0 : start.compareTo(to) < 0;
  }

  private static Instant start(Record r) {
    if (r instanceof IntervalRecord) return ((IntervalRecord) r).getStartTime();
    if (r instanceof InstantRecord) return ((InstantRecord) r).getTime();
    throw new IllegalArgumentException("unknown record kind " + r);
  }

  private static <R> void fail(
      Executor executor, OutcomeReceiver<R, HealthConnectException> callback, int code, String message) {
    HealthConnectException e = new HealthConnectException(code, message);
    executor.execute(() -> callback.onError(e));
  }
}
