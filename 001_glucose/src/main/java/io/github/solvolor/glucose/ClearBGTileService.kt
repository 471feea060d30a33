/*
 * Builds a Wear OS tile from the state that Glucose exposes. onTileRequest returns the
 * text-and-chart layout, and onTileResourcesRequest supplies the chart bitmap as PNG bytes under
 * the CHART id. The layout refers to that image only when history is non-empty, and the resources
 * register it under the same condition. resourcesVersion links the two requests: its string
 * changes with the newest reading time, the demo flag or the history size. The whole tile is one
 * clickable box that launches MainActivity with the speak extra set to true.
 */
package io.github.solvolor.glucose

import android.graphics.Bitmap

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.wear.protolayout.ActionBuilders
import androidx.wear.protolayout.ColorBuilders
import androidx.wear.protolayout.DimensionBuilders
import androidx.wear.protolayout.LayoutElementBuilders
import androidx.wear.protolayout.ModifiersBuilders
import androidx.wear.protolayout.ResourceBuilders
import androidx.wear.protolayout.TimelineBuilders
import androidx.wear.tiles.RequestBuilders
import androidx.wear.tiles.TileBuilders
import androidx.wear.tiles.TileService

import com.google.common.util.concurrent.ListenableFuture

import java.io.ByteArrayOutputStream

/**
 * ClearBG smartwatch tile. Shows the latest reading as text plus a chart
 * of the cached readings. Tapping anywhere opens the app and speaks the reading.
 */
class ClearBGTileService : TileService() {

    /**
     * Colours are ARGB ints. CHART must match between the Image in layout and the id mapping in
     * onTileResourcesRequest, or the image will not resolve.
     */
    companion object {
        private const val WHITE = 0xFFFFFFFF.toInt()
        private const val GREY = 0xFFC8C8C8.toInt()
        private const val YELLOW = 0xFFFFEB3B.toInt()
        private const val CHART = "chart"
    }

    override fun onTileRequest(request: RequestBuilders.TileRequest): ListenableFuture<TileBuilders.Tile> {
        // The future is completed synchronously inside the callback. The returned string only
        // labels the future for debugging.
        return CallbackToFutureAdapter.getFuture { completer ->
            completer.set(
                TileBuilders.Tile.Builder()
                    .setResourcesVersion(resourcesVersion())
                    .setFreshnessIntervalMillis(300_000L)
                    .setTileTimeline(TimelineBuilders.Timeline.fromLayoutElement(layout()))
                    .build()
            )
            "ClearBG tile"
        }
    }

    override fun onTileResourcesRequest(request: RequestBuilders.ResourcesRequest): ListenableFuture<ResourceBuilders.Resources> {
        return CallbackToFutureAdapter.getFuture { completer ->
            val builder = ResourceBuilders.Resources.Builder()
                .setVersion(request.version)
            val readings = Glucose.history(this)
            // With no history, no image is registered. layout also skips the Image in that case,
            // so no unresolved id is referenced.
            if (readings.isNotEmpty()) {
                val bmp = GlucoseChart.draw(this, readings)
                val stream = ByteArrayOutputStream()
                // PNG is lossless, so Android ignores the quality argument of 100.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, stream)
                builder.addIdToImageMapping(
                    CHART,
                    ResourceBuilders.ImageResource.Builder()
                        .setInlineResource(
                            ResourceBuilders.InlineImageResource.Builder()
                                .setWidthPx(bmp.width)
                                .setHeightPx(bmp.height)
                                .setData(stream.toByteArray())
                                // PNG-encoded data, not raw pixels.
                                .setFormat(ResourceBuilders.IMAGE_FORMAT_UNDEFINED)
                                .build()
                        )
                        .build()
                )
            }
            completer.set(builder.build())
            "ClearBG tile resources"
        }
    }

    // Forces a tile redraw whenever a new reading arrives.
    private fun resourcesVersion(): String {
        val last = Glucose.cached(this)
        // For example, a newest reading at time 12345 in real mode with 36 cached readings gives
        // "12345-false-36", and no reading gives "0-false-36". Any change in the string makes the
        // host fetch resources again.
        return "${last?.time ?: 0}-${Glucose.isDemo(this)}-${Glucose.history(this).size}"
    }

    private fun layout(): LayoutElementBuilders.LayoutElement {
        val col = LayoutElementBuilders.Column.Builder()
            .setHorizontalAlignment(LayoutElementBuilders.HORIZONTAL_ALIGN_CENTER)

        val reading = Glucose.cached(this)
        val desc: String
        // The tile has three states: not set up (disclaimer not accepted or not ready), set up
        // with no reading, and a reading to show.
        if (!Glucose.disclaimerAccepted(this) || !Glucose.isReady(this)) {
            col.addContent(text("ClearBG", 20f, WHITE, bold = true))
            col.addContent(space(6))
            col.addContent(text("", 18f, GREY))
            desc = "ClearBG is not set up. Tap to open the app and set it up."
        } else if (reading == null) {
            col.addContent(text("ClearBG", 20f, WHITE, bold = true))
            col.addContent(space(6))
            col.addContent(text("No reading yet", 18f, GREY))
            col.addContent(text("", 15f, GREY))
            desc = "ClearBG. No reading yet. Tap to open."
        } else {
            val color = Glucose.color(this, reading.mgdl)
            if (Glucose.isDemo(this)) {
                col.addContent(text("SIMULATED — NOT REAL", 13f, YELLOW, bold = true))
            }
            // trim drops the trailing space when arrow returns an empty string for the trend.
            col.addContent(text("${Glucose.format(this, reading.mgdl)} ${Glucose.arrow(reading.trend)}".trim(), 40f, color, bold = true))
            col.addContent(text(Glucose.status(this, reading.mgdl), 18f, color, bold = true))
            val mins = Glucose.minutesAgo(reading)
            // For example, 0 gives "Just now", 1 gives "1 minute ago" and 7 gives "7 minutes ago".
            val ago = when (mins) {
                0L -> "Just now"
                1L -> "1 minute ago"
                else -> "$mins minutes ago"
            }
            val delta = Glucose.delta(this)
            // The delta is appended in parentheses only when Glucose.delta returns a non-empty
            // string.
            val info = if (delta.isEmpty()) ago else "$ago  ($delta)"
            // The age line turns yellow once the reading is 15 or more minutes old.
            col.addContent(text(info, 15f, if (mins >= 15) YELLOW else GREY))

            val readings = Glucose.history(this)
            if (readings.isNotEmpty()) {
                col.addContent(space(4))
                // A 150 by 42 dp slot, where FIT scales the bitmap to fit inside it while keeping
                // its aspect ratio.
                col.addContent(
                    LayoutElementBuilders.Image.Builder()
                        .setResourceId(CHART)
                        .setWidth(DimensionBuilders.dp(150f))
                        .setHeight(DimensionBuilders.dp(42f))
                        .setContentScaleMode(LayoutElementBuilders.CONTENT_SCALE_MODE_FIT)
                        .build()
                )
            }
            // desc becomes the content description on the outer box, so screen readers announce
            // this sentence for the tile.
            desc = "${Glucose.sentence(this, reading)} Tap to open ClearBG."
        }

        // Tapping anywhere opens the app and speaks the reading.
        val click = ModifiersBuilders.Clickable.Builder()
            .setId("open")
            .setOnClick(
                ActionBuilders.LaunchAction.Builder()
                    .setAndroidActivity(
                        ActionBuilders.AndroidActivity.Builder()
                            .setPackageName(packageName)
                            .setClassName(MainActivity::class.java.name)
                            .addKeyToExtraMapping(
                                MainActivity.EXTRA_SPEAK,
                                ActionBuilders.AndroidBooleanExtra.Builder().setValue(true).build()
                            )
                            .build()
                    )
                    .build()
            )
            .build()

        // The Box expands to the full tile so the clickable and the semantics cover the whole
        // surface, not only the column.
        return LayoutElementBuilders.Box.Builder()
            .setWidth(DimensionBuilders.expand())
            .setHeight(DimensionBuilders.expand())
            .setHorizontalAlignment(LayoutElementBuilders.HORIZONTAL_ALIGN_CENTER)
            .setVerticalAlignment(LayoutElementBuilders.VERTICAL_ALIGN_CENTER)
            .setModifiers(
                ModifiersBuilders.Modifiers.Builder()
                    .setClickable(click)
                    .setSemantics(ModifiersBuilders.Semantics.Builder().setContentDescription(desc).build())
                    .build()
            )
            .addContent(col.build())
            .build()
    }

    /**
     * Every text element is limited to one line, at the given size in sp, bold or normal weight.
     */
    private fun text(s: String, size: Float, color: Int, bold: Boolean = false): LayoutElementBuilders.Text =
        LayoutElementBuilders.Text.Builder()
            .setText(s)
            .setMaxLines(1)
            .setFontStyle(
                LayoutElementBuilders.FontStyle.Builder()
                    .setSize(DimensionBuilders.sp(size))
                    .setColor(ColorBuilders.argb(color))
                    .setWeight(if (bold) LayoutElementBuilders.FONT_WEIGHT_BOLD else LayoutElementBuilders.FONT_WEIGHT_NORMAL)
                    .build()
            )
            .build()

    /**
     * A vertical gap of h dp.
     */
    private fun space(h: Int): LayoutElementBuilders.Spacer =
        LayoutElementBuilders.Spacer.Builder().setHeight(DimensionBuilders.dp(h.toFloat())).build()
}
