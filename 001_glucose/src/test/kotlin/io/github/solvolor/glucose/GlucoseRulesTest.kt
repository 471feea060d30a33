package io.github.solvolor.glucose

import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GlucoseRulesTest {
    @Test
    fun `status puts URGENT LOW under 55 before the user's limits`() {
        Glucose.setLowLimit(app, 55)
        assertEquals(listOf("URGENT LOW", "In range"), listOf(54, 55).map { Glucose.status(app, it) })
        Glucose.setLowLimit(app, 80); Glucose.setHighLimit(app, 200)
        assertEquals(listOf("LOW", "In range", "In range", "HIGH"), listOf(79, 80, 200, 201).map { Glucose.status(app, it) })
    }

    @Test
    fun `limits are clamped to their safety bands when written and when read`() {
        Glucose.setLowLimit(app, 200); Glucose.setHighLimit(app, 20)
        assertEquals(listOf(100, 120), listOf(prefs().getInt("low_limit", 0), prefs().getInt("high_limit", 0)))
        prefs().edit().putInt("low_limit", 30).putInt("high_limit", 500).commit()
        assertEquals(listOf(55, 300), listOf(Glucose.lowLimit(app), Glucose.highLimit(app)))
    }

    @Test
    fun `faceValue puts the user's limits on the face's 70 and 180 anchors`() {
        Glucose.setLowLimit(app, 80); Glucose.setHighLimit(app, 200)
        assertEquals(listOf(40f, 40f, 55f, 70f, 125f, 180f, 400f, 400f),
            listOf(20, 40, 60, 80, 140, 200, 400, 500).map { Glucose.faceValue(app, it) })
        assertTrue(Glucose.faceValue(app, 79) < 70f && Glucose.faceValue(app, 201) > 180f)
    }

    @Test
    fun `delta compares with the first reading 4 to 11 minutes older, in the user's unit`() {
        fun delta(vararg readings: Reading): String { Glucose.save(app, readings.toList()); return Glucose.delta(app) }
        assertEquals("+8", delta(minutesAgo(0, 120), minutesAgo(3, 118), minutesAgo(5, 112), minutesAgo(10, 100)))
        assertEquals("", delta(minutesAgo(0, 120), minutesAgo(3, 118)))
        assertEquals("", delta(minutesAgo(0, 120), minutesAgo(12, 100)))
        Glucose.setMmol(app, true)
        assertEquals("-0.4", delta(minutesAgo(0, 112), minutesAgo(5, 120)))
    }

    @Test
    fun `mmol values read with a decimal and are spoken as point`() {
        Glucose.setMmol(app, true)
        assertEquals("5.5", Glucose.format(app, 100))
        assertEquals("Glucose 5 point 5, in range, falling. Updated 1 minute ago.", Glucose.sentence(app, minutesAgo(1, 100, "SingleDown")))
    }

    @Test
    fun `refresh skips the service within 30 s unless forced`() {
        unreachableNightscout()
        Glucose.save(app, listOf(minutesAgo(2, 130)))
        assertEquals(130, runBlocking { Glucose.refresh(app, force = false, throwErrors = true) }?.mgdl)
        assertThrows(java.io.IOException::class.java) { runBlocking { Glucose.refresh(app, force = true, throwErrors = true) } }
    }

    @Test
    fun `scheduleNext aims just after the next reading, between 1 and 10 minutes away`() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        fun delay(r: Reading?): Long {
            Glucose.scheduleNext(app, r)
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork("next-reading").get().single().initialDelayMillis
        }
        assertEquals(5 * 60_000L, delay(null))
        assertTrue(delay(minutesAgo(1, 100)) in 259_000L..260_000L)
        assertEquals(60_000L, delay(minutesAgo(20, 100)))
        assertEquals(10 * 60_000L, delay(minutesAgo(-30, 100)))
    }

    @Test
    fun `demo readings come every 5 minutes with the trend of their rate of change`() {
        val history = DemoReadings.history()
        assertEquals(36, history.size)
        val trends = history.zipWithNext { r, older ->
            assertEquals(5 * 60_000L, r.time - older.time)
            val roc = (r.mgdl - older.mgdl) / 5.0
            val expected = when {
                roc > 3.0 -> "DoubleUp"; roc > 2.0 -> "SingleUp"; roc > 1.0 -> "FortyFiveUp"
                roc < -3.0 -> "DoubleDown"; roc < -2.0 -> "SingleDown"; roc < -1.0 -> "FortyFiveDown"; else -> "Flat"
            }
            assertEquals(expected, r.trend)
            r.trend
        }
        assertTrue(trends.toSet().size >= 4)
    }
}
