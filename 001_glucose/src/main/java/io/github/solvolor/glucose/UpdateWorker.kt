package io.github.solvolor.glucose

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Background update: fetches and stores the latest reading, asks the watch face, the complications
 * and the tile to redraw, then schedules the next run (see [Glucose.scheduleNext]).
 */
class UpdateWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val reading = Glucose.refresh(applicationContext)
        Glucose.updateWatchFace(applicationContext)
        Glucose.scheduleNext(applicationContext, reading)
        return Result.success()
    }
}
