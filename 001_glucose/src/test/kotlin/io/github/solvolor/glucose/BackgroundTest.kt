package io.github.solvolor.glucose

import android.content.Intent
import android.os.Looper
import android.graphics.drawable.BitmapDrawable
import androidx.wear.protolayout.ActionBuilders
import androidx.wear.protolayout.LayoutElementBuilders
import androidx.wear.protolayout.LayoutElementBuilders.LayoutElement
import androidx.wear.tiles.RequestBuilders
import androidx.wear.tiles.TileService
import androidx.wear.watchface.complications.data.ComplicationData
import androidx.wear.watchface.complications.data.ComplicationType
import androidx.wear.watchface.complications.data.RangedValueComplicationData
import androidx.wear.watchface.complications.data.ShortTextComplicationData
import androidx.wear.watchface.complications.data.SmallImageComplicationData
import androidx.wear.watchface.complications.datasource.ComplicationDataSourceService
import androidx.wear.watchface.complications.datasource.ComplicationRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import io.github.solvolor.glucose.host.Screen
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackgroundTest {
    @get:Rule val services = Services()

    private fun request(service: ComplicationDataSourceService, type: ComplicationType): ComplicationData? {
        var data: ComplicationData? = null
        service.onComplicationRequest(ComplicationRequest(1, type, false), object : ComplicationDataSourceService.ComplicationRequestListener {
            override fun onComplicationData(complicationData: ComplicationData?) { data = complicationData }
        })
        return data
    }

    private fun assertOpensToSpeak(intent: Intent) {
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertTrue(intent.getBooleanExtra(MainActivity.EXTRA_SPEAK, false))
    }

    private fun broadcasts() = shadowOf(app).broadcastIntents.map { it.action }

    @Test
    fun `G12 an activated complication starts the updates and the worker stores a reading, redraws and schedules the next`() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, WorkManagerTestInitHelper.ExecutorsMode.USE_TIME_BASED_SCHEDULING)
        Glucose.acceptDisclaimer(app); Glucose.saveLogin(app, "nightscout", "localhost/open", "", "us")
        Robolectric.setupService(GlucoseGraphService::class.java).onComplicationActivated(1, ComplicationType.SMALL_IMAGE)
        val work = WorkManager.getInstance(app)
        fun next() = work.getWorkInfosForUniqueWork("next-reading").get().single()
        val first = next()
        assertEquals(WorkInfo.State.ENQUEUED, first.state)
        assertEquals(15 * 60_000L, work.getWorkInfosForUniqueWork("backup").get().single().periodicityInfo?.repeatIntervalMillis)
        // Past the next expected reading, WorkManager runs the worker.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
        Screen.waitFor(10_000) { next().id != first.id }
        assertNotEquals(first.id, next().id)
        assertEquals(WorkInfo.State.ENQUEUED, next().state)
        assertEquals(128, Glucose.cached(app)?.mgdl)
        assertTrue(broadcasts().containsAll(listOf(
            "android.support.wearable.complications.ACTION_REQUEST_UPDATE_ALL", TileService.ACTION_REQUEST_UPDATE)))
    }

    @Test
    fun `G13 the complications give the value with its arrow on the face scale and the chart, and open the app to speak`() {
        Glucose.save(app, listOf(minutesAgo(0, 120)))
        val value = Robolectric.setupService(GlucoseComplicationService::class.java)
        val ranged = request(value, ComplicationType.RANGED_VALUE) as RangedValueComplicationData
        assertEquals(listOf(Glucose.faceValue(app, 120), 40f, 400f), listOf(ranged.value, ranged.min, ranged.max))
        assertEquals("120→", ranged.text!!.getTextAt(app.resources, Instant.now()).toString())
        val short = request(value, ComplicationType.SHORT_TEXT) as ShortTextComplicationData
        assertEquals("120→", short.text.getTextAt(app.resources, Instant.now()).toString())
        assertOpensToSpeak(shadowOf(short.tapAction).savedIntent)
        val chart = request(Robolectric.setupService(GlucoseGraphService::class.java), ComplicationType.SMALL_IMAGE) as SmallImageComplicationData
        val bitmap = (chart.smallImage.image.loadDrawable(app) as BitmapDrawable).bitmap
        assertEquals(GlucoseChart.WIDTH, bitmap.width)
        // The newest reading sits at the right edge in its status colour.
        assertEquals(Glucose.color(app, 120), bitmap.getPixel(GlucoseChart.WIDTH - 2, 58))
        assertOpensToSpeak(shadowOf(chart.tapAction).savedIntent)
    }

    private fun texts(e: LayoutElement): List<String> = when (e) {
        is LayoutElementBuilders.Box -> e.contents.flatMap(::texts)
        is LayoutElementBuilders.Column -> e.contents.flatMap(::texts)
        is LayoutElementBuilders.Text -> listOf(e.text)
        is LayoutElementBuilders.Image -> listOf("[image ${e.resourceId}]")
        else -> emptyList()
    }

    @Test
    fun `G14 the tile shows the reading, its status, age and delta and the chart, or why it cannot`() {
        val service = Robolectric.setupService(ClearBGTileService::class.java)
        fun tile() = service.onTileRequest(RequestBuilders.TileRequest()).get()
        fun layout() = tile().tileTimeline!!.layout as LayoutElementBuilders.Box
        assertEquals("ClearBG is not set up. Tap to open the app and set it up.", layout().modifiers!!.semantics!!.contentDescription)
        Glucose.acceptDisclaimer(app); unreachableNightscout()
        assertEquals(listOf("ClearBG", "No reading yet", ""), texts(layout()))
        Glucose.save(app, listOf(minutesAgo(16, 50, "SingleDown"), minutesAgo(21, 58)))
        assertEquals(listOf("50 ↓", "URGENT LOW", "16 minutes ago  (-8)", "[image chart]"), texts(layout()))
        val age = (layout().contents[0] as LayoutElementBuilders.Column).contents[2] as LayoutElementBuilders.Text
        assertEquals(-0x14c5, age.fontStyle!!.color!!.argb)
        val launch = (layout().modifiers!!.clickable!!.onClick as ActionBuilders.LaunchAction).androidActivity!!
        assertEquals(MainActivity::class.java.name, launch.className)
        assertTrue((launch.keyToExtraMapping[MainActivity.EXTRA_SPEAK] as ActionBuilders.AndroidBooleanExtra).value)
        val resources = service.onTileResourcesRequest(RequestBuilders.ResourcesRequest(tile().resourcesVersion)).get()
        assertTrue(resources.idToImageMapping.getValue("chart").inlineResource!!.data.isNotEmpty())
    }
}
