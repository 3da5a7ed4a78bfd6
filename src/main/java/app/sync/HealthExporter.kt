package app.sync

import android.content.Context
import filters.TimeWindow
import health.HealthConnect
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import records.CalorieEntry
import records.StepEntry
import records.WeightEntry
import records.WorkoutEntry
import requests.AggregateQuery
import requests.RecordsQuery
import tech.fenvirel.nura.HcJetpack
import units.MassUnits

// Build the export payload from the last [range] days of aggregates,
// workouts and weight samples.
class HealthExporter(private val context: Context, private val range: Int) {
    suspend operator fun invoke(): JSONObject {
        val client = HealthConnect.clientFor(context)
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)

        val days = JSONArray()
        for (i in 0 until range) {
            val day = today.minusDays(i.toLong())
            val start = day.atStartOfDay(zone).toInstant()
            // Today's window ends now, not at midnight, so today is partial.
            val end = if (i == 0) Instant.now() else day.plusDays(1).atStartOfDay(zone).toInstant()
            // Throws instead of querying an empty or inverted window.
            require(start.isBefore(end)) { "end time needs be after start time" }
            val agg = client.aggregate(AggregateQuery(setOf(StepEntry.STEPS, CalorieEntry.ACTIVE_CALORIES), TimeWindow(start, end, null), emptySet()))
            val steps = agg[StepEntry.STEPS] ?: 0L
            val kcal = agg[CalorieEntry.ACTIVE_CALORIES]?.kilocalories ?: 0.0
            // Days with neither steps nor active calories are left out.
            if (steps > 0 || kcal > 0) {
                days.put(JSONObject().put("day", day.toString()).put("steps", steps).put("activeKcal", Math.round(kcal)))
            }
        }

        // Same span as the loop, e.g. range 3 starts at midnight two days ago; range 0 gives
        // tomorrow and the next require throws.
        val rangeStart = today.minusDays((range - 1).toLong()).atStartOfDay(zone).toInstant()
        val now = Instant.now()
        require(rangeStart.isBefore(now)) { "end time needs be after start time" }
        val rangeFilter = TimeWindow(rangeStart, now, null)
        val workouts = JSONArray()
        // Reads one page of at most 60 workouts; no page token is followed.
        for (ss in client.readRecords(RecordsQuery(WorkoutEntry::class, rangeFilter, null, 60)).records) {
            // Whole minutes, truncated, at least 1: 90 s → 1, 150 s → 2.
            val minutes = maxOf(1L, (ss.end.toEpochMilli() - ss.start.toEpochMilli()) / 60_000)
            var kcal = 0.0
            // A failed aggregate leaves kcal at 0; the workout is still exported.
            try {
                if (ss.start.isBefore(ss.end))
                    kcal = client.aggregate(AggregateQuery(setOf(CalorieEntry.ACTIVE_CALORIES), TimeWindow(ss.start, ss.end, null), emptySet()))[CalorieEntry.ACTIVE_CALORIES]?.kilocalories ?: 0.0
            } catch (e: Exception) {}
            val o = JSONObject().put("externalId", ss.metadata.externalId).put("startedAt", ss.start.toString())
                .put("minutes", minutes).put("kcal", Math.round(kcal)).put("kind", HcJetpack.kindOf(ss.type))
            ss.title?.let { o.put("title", it) }
            workouts.put(o)
        }

        val weights = JSONArray()
        for (w in client.readRecords(RecordsQuery(WeightEntry::class, rangeFilter, null, 60)).records) {
            // Non-kilogram units go through grams, e.g. 72500 g → 72.5 kg.
            val kg = if (w.weight.unit == MassUnits.KILOGRAMS) w.weight.value else w.weight.grams / 1000.0
            weights.put(JSONObject().put("at", w.time.toString()).put("kg", kg))
        }

        return JSONObject().put("source", "health-connect").put("days", days).put("workouts", workouts).put("weights", weights)
    }
}
