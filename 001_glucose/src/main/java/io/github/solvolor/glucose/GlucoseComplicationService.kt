package io.github.solvolor.glucose

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.wear.watchface.complications.data.ComplicationData
import androidx.wear.watchface.complications.data.ComplicationType
import androidx.wear.watchface.complications.data.PlainComplicationText
import androidx.wear.watchface.complications.data.RangedValueComplicationData
import androidx.wear.watchface.complications.data.ShortTextComplicationData
import androidx.wear.watchface.complications.datasource.ComplicationDataSourceService
import androidx.wear.watchface.complications.datasource.ComplicationRequest

/**
 * The current glucose for any watch face: the value with its trend arrow as short text, or as a
 * ranged value placed on the face's 40..400 scale by [Glucose.faceValue]. Tapping opens the app and
 * asks it to speak the reading.
 */
class GlucoseComplicationService : ComplicationDataSourceService() {

    // A complication in use starts the background updates that keep it current.
    override fun onComplicationActivated(complicationInstanceId: Int, type: ComplicationType) =
        Glucose.scheduleNext(this, Glucose.cached(this))

    override fun onComplicationRequest(request: ComplicationRequest, listener: ComplicationRequestListener) =
        listener.onComplicationData(data(request.complicationType, Glucose.cached(this)))

    override fun getPreviewData(type: ComplicationType): ComplicationData? = data(type, DemoReadings.latest())

    private fun data(type: ComplicationType, r: Reading?): ComplicationData? {
        val text = PlainComplicationText.Builder(
            if (r == null) "--" else "${Glucose.format(this, r.mgdl)}${Glucose.arrow(r.trend)}"
        ).build()
        val description = PlainComplicationText.Builder(
            if (r == null) "ClearBG. No reading yet." else Glucose.sentence(this, r)
        ).build()
        return when (type) {
            ComplicationType.RANGED_VALUE -> RangedValueComplicationData.Builder(
                r?.let { Glucose.faceValue(this, it.mgdl) } ?: 40f, 40f, 400f, description
            ).setText(text).setTapAction(openToSpeak(this)).build()
            ComplicationType.SHORT_TEXT ->
                ShortTextComplicationData.Builder(text, description).setTapAction(openToSpeak(this)).build()
            else -> null
        }
    }
}

/** Opens the app asking it to speak the reading (see [MainActivity.EXTRA_SPEAK]). */
internal fun openToSpeak(context: Context): PendingIntent = PendingIntent.getActivity(
    context, 0,
    Intent(context, MainActivity::class.java)
        .putExtra(MainActivity.EXTRA_SPEAK, true)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
)
