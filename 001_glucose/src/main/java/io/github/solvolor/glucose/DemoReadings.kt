/*
 * Generates a simulated glucose series with no network access. value is a sum of two sines with a
 * 3-hour period, so it always stays between 52 and 218. trend compares each value with the one 5
 * minutes earlier.
 */
package io.github.solvolor.glucose

import kotlin.math.PI
import kotlin.math.sin

/** Demo readings: a smooth simulated CGM curve, one reading every 5 minutes. */
object DemoReadings {
    private const val STEP = 5 * 60 * 1000L
    private const val CYCLE = 3 * 60 * 60 * 1000L

    private fun value(t: Long): Int {
        val p = t % CYCLE
        val a = 2 * PI * p / CYCLE
        return Math.round(135 + 75 * sin(a) + 8 * sin(5 * a)).toInt()
    }

    private fun trend(t: Long): String {
        // This is the change per minute. For example, a rise of 12 over 5 minutes gives 2.4, which
        // is SingleUp.
        val roc = (value(t) - value(t - STEP)) / 5.0
        return when {
            roc > 3.0 -> "DoubleUp"
            roc > 2.0 -> "SingleUp"
            roc > 1.0 -> "FortyFiveUp"
            roc < -3.0 -> "DoubleDown"
            roc < -2.0 -> "SingleDown"
            roc < -1.0 -> "FortyFiveDown"
            else -> "Flat"
        }
    }

    /** ~3 hours of readings, newest first. */
    fun history(now: Long = System.currentTimeMillis()): List<Reading> {
        // Aligns to a 5-minute boundary, so calls within the same slot return identical readings.
        // Indices 0..35 give 36 readings.
        val top = (now / STEP) * STEP
        return (0..35).map { i ->
            val t = top - i * STEP
            Reading(t, value(t), trend(t))
        }
    }

    fun latest(now: Long = System.currentTimeMillis()): Reading = history(now).first()
}
