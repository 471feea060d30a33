package io.github.solvolor.glucose

import android.graphics.drawable.Icon
import androidx.wear.watchface.complications.data.ComplicationData
import androidx.wear.watchface.complications.data.ComplicationType
import androidx.wear.watchface.complications.data.PlainComplicationText
import androidx.wear.watchface.complications.data.SmallImage
import androidx.wear.watchface.complications.data.SmallImageComplicationData
import androidx.wear.watchface.complications.data.SmallImageType
import androidx.wear.watchface.complications.datasource.ComplicationDataSourceService
import androidx.wear.watchface.complications.datasource.ComplicationRequest

/** The 3-hour glucose chart ([GlucoseChart]) as an image for any watch face; tapping opens the app to speak. */
class GlucoseGraphService : ComplicationDataSourceService() {

    override fun onComplicationActivated(complicationInstanceId: Int, type: ComplicationType) =
        Glucose.scheduleNext(this, Glucose.cached(this))

    override fun onComplicationRequest(request: ComplicationRequest, listener: ComplicationRequestListener) =
        listener.onComplicationData(data(request.complicationType, Glucose.history(this)))

    override fun getPreviewData(type: ComplicationType): ComplicationData? = data(type, DemoReadings.history())

    private fun data(type: ComplicationType, readings: List<Reading>): ComplicationData? {
        if (type != ComplicationType.SMALL_IMAGE) return null
        val image = SmallImage.Builder(Icon.createWithBitmap(GlucoseChart.draw(this, readings)), SmallImageType.PHOTO).build()
        return SmallImageComplicationData.Builder(image, PlainComplicationText.Builder("Glucose chart, last 3 hours").build())
            .setTapAction(openToSpeak(this))
            .build()
    }
}
