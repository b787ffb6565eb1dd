/*
 * Publishes a video to the shared Movies folder and reports the outcome in a long toast.
 */
package obdeno.commonvideoeditor.file

import android.app.Activity
import android.media.MediaScannerConnection
import android.os.Environment
import android.widget.Toast
import java.io.File
import obdeno.commonvideoeditor.video.VideoFileService

object ResourceUtil {

    /**
     * Copies the video into the shared Movies folder under a free name and lets the media scanner
     * add it to the gallery.
     */
    fun saveVideo(activity: Activity, file: File) {
        // Any exception from the folder, the copy or the scan becomes a "Saving failed" message
        // instead of propagating.
        val message = try {
            val moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
            moviesDir.mkdirs()
            // getNewFile picks a name not yet taken, such as clip(1).mp4 when clip.mp4 exists, so
            // copyTo, which refuses to overwrite by default, does not fail on a clash.
            val savedFile = file.copyTo(VideoFileService.getNewFile(File(moviesDir, file.name)))
            MediaScannerConnection.scanFile(activity, arrayOf(savedFile.absolutePath), arrayOf("video/*"), null)
            "Video saved to ${savedFile.absolutePath}"
        } catch (e: Exception) {
            "Saving failed: ${e.message}"
        }
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }
}
