/*
 * Builds a JSON export of Health Connect data for the last range days. invoke first aggregates
 * steps and active calories per calendar day in the system zone, walking back from today. It then
 * reads exercise sessions and weight samples over one window, from the oldest day's midnight to
 * now. The three arrays are returned under a fixed "source" tag.
 */
package app.sync

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONArray
import org.json.JSONObject
import tech.fenvirel.nura.HcJetpack

// Build the export payload from the last [range] days of aggregates,
// workouts and weight samples.
class HealthExporter(private val context: Context, private val range: Int) {
    suspend operator fun invoke(): JSONObject {
        val client = HealthConnectClient.getOrCreate(context)
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)

        val days = JSONArray()
        for (i in 0 until range) {
            val day = today.minusDays(i.toLong())
            val start = day.atStartOfDay(zone).toInstant()
            // Today's window ends at the current instant, not at midnight, so with range 3 the
            // windows are today so far, all of yesterday and all of the day before.
            val end = if (i == 0) Instant.now() else day.plusDays(1).atStartOfDay(zone).toInstant()
            require(start.isBefore(end)) { "end time needs be after start time" }
            val agg = client.aggregate(AggregateRequest(setOf(StepsRecord.COUNT_TOTAL, ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL), TimeRangeFilter.between(start, end), emptySet()))
            val steps = agg[StepsRecord.COUNT_TOTAL] ?: 0L
            val kcal = agg[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories ?: 0.0
            // A missing aggregate counts as zero, and days with neither steps nor calories are
            // left out, so days can hold fewer than range entries.
            if (steps > 0 || kcal > 0) {
                // Math.round turns the calorie double into a whole number, e.g. 212.6 becomes 213.
                days.put(JSONObject().put("day", day.toString()).put("steps", steps).put("activeKcal", Math.round(kcal)))
            }
        }

        // With range 7 this is midnight six days ago, the same span the day loop covered. With
        // range 0 or less it falls on or after tomorrow's midnight, so the require below throws.
        val rangeStart = today.minusDays((range - 1).toLong()).atStartOfDay(zone).toInstant()
        val now = Instant.now()
        require(rangeStart.isBefore(now)) { "end time needs be after start time" }
        val rangeFilter = TimeRangeFilter.between(rangeStart, now)
        val workouts = JSONArray()
        // Only the records of this one page, at most 60, are exported.
        for (ss in client.readRecords(ReadRecordsRequest(ExerciseSessionRecord::class, rangeFilter, pageSize = 60)).records) {
            // The duration is floored to whole minutes but kept at least 1. For example, 150 s
            // gives 2, and 30 s or a zero-length session gives 1.
            val minutes = maxOf(1L, (ss.endTime.toEpochMilli() - ss.startTime.toEpochMilli()) / 60_000)
            var kcal = 0.0
            // A failed aggregate leaves kcal at 0; the workout is still exported. A cancellation
            // still ends the export.
            try {
                // Sessions whose end is not after their start skip the aggregate, since the filter
                // needs a non-empty span, and keep kcal at 0.
                if (ss.startTime.isBefore(ss.endTime))
                    kcal = client.aggregate(AggregateRequest(setOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL), TimeRangeFilter.between(ss.startTime, ss.endTime), emptySet()))[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories ?: 0.0
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {}
            val o = JSONObject().put("externalId", ss.metadata.id).put("startedAt", ss.startTime.toString())
                .put("minutes", minutes).put("kcal", Math.round(kcal)).put("kind", HcJetpack.INSTANCE.kindOf(ss.exerciseType))
            // The title key is added only when the session has a title.
            ss.title?.let { o.put("title", it) }
            workouts.put(o)
        }

        val weights = JSONArray()
        for (w in client.readRecords(ReadRecordsRequest(WeightRecord::class, rangeFilter, pageSize = 60)).records) {
            // The mass is read in kilograms whatever unit it was written in, e.g. 72500 g → 72.5 kg.
            val kg = w.weight.inKilograms
            weights.put(JSONObject().put("at", w.time.toString()).put("kg", kg))
        }

        // All three arrays are always present, even when empty.
        return JSONObject().put("source", "health-connect").put("days", days).put("workouts", workouts).put("weights", weights)
    }
}
