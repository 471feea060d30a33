package io.github.solvolor.glucose

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

/** The 3-hour chart shown by the tile and the chart complication. */
object GlucoseChart {
    const val WIDTH = 300
    const val HEIGHT = 84
    private const val SPAN = 3 * 60 * 60 * 1000L
    private const val TOP = 300f
    private const val BOTTOM = 40f

    /**
     * The last three hours up to now on a transparent bitmap: grey lines at the user's low and high
     * limits, and a dot for each reading in its status colour (see [Glucose.color]).
     */
    fun draw(context: Context, readings: List<Reading>): Bitmap {
        val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val now = System.currentTimeMillis()
        fun y(mgdl: Int) = HEIGHT * (TOP - mgdl.toFloat().coerceIn(BOTTOM, TOP)) / (TOP - BOTTOM)
        val line = Paint().apply { color = Color.GRAY; strokeWidth = 2f }
        for (limit in listOf(Glucose.lowLimit(context), Glucose.highLimit(context))) {
            canvas.drawLine(0f, y(limit), WIDTH.toFloat(), y(limit), line)
        }
        val dot = Paint().apply { isAntiAlias = true }
        for (r in readings.filter { now - it.time in 0..SPAN }) {
            dot.color = Glucose.color(context, r.mgdl)
            canvas.drawCircle(WIDTH * (1 - (now - r.time).toFloat() / SPAN), y(r.mgdl), 4f, dot)
        }
        return bitmap
    }
}
