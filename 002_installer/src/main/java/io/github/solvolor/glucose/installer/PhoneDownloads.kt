/*
 * Saves a file to the phone's Downloads, folder "ClearBG backup", through MediaStore (Android 10+).
 */
package io.github.solvolor.glucose.installer

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.IOException

/**
 * Copies a local file into the shared Downloads collection through the content resolver; the
 * RELATIVE_PATH column it sets exists only from API 29.
 */
object PhoneDownloads {
    private const val FOLDER = "ClearBG backup"

    fun save(context: Context, file: File, name: String) {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            // Every saved file is typed as an APK, whatever it holds.
            put(MediaStore.Downloads.MIME_TYPE, "application/vnd.android.package-archive")
            put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/$FOLDER")
        }
        val resolver = context.contentResolver
        // A null row or a null output stream becomes an IOException; otherwise the file is
        // streamed straight into the new entry and both streams are closed.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("Could not save $name to Downloads.")
        (resolver.openOutputStream(uri) ?: throw IOException("Could not save $name to Downloads."))
            .use { out -> file.inputStream().use { it.copyTo(out) } }
    }
}
