/*
 * Copies a picked content Uri into a local cache file on a background AsyncTask, reporting
 * progress in whole megabytes, and picks file names that never overwrite existing files.
 * getFileFromUri starts a CopyTask and keeps it as the one current task, which isAsyncTaskRunning
 * and getAsyncTask expose. doInBackground returns either the File or an error message.
 * onPostExecute tells the two apart by type and calls exactly one of onLoaded or onError on the
 * main thread.
 */
package obdeno.commonvideoeditor.video

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.provider.OpenableColumns
import java.io.File

class VideoFileService {

    /**
     * Copies the uri's bytes into cacheDir under the uri's display name. Progress is the number of
     * whole MB copied; the result is the file, or the error's message.
     */
    @Suppress("DEPRECATION")
    private class CopyTask(
        private val context: Context,
        private val uri: Uri,
        private val cacheDir: File,
        private val onProgress: (Long) -> Unit,
        private val onLoaded: (File) -> Unit,
        private val onError: (String) -> Unit
    ) : AsyncTask<Unit, Long, Any>() {

        override fun doInBackground(vararg params: Unit?): Any = try {
            val file = File(cacheDir, getDisplayName())
            // A null stream from the resolver trips the !! and, like any I/O error, becomes the
            // error message. A cache file of the same name is overwritten.
            context.contentResolver.openInputStream(uri)!!.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(1 shl 16)
                    var copied = 0L
                    var read = input.read(buffer)
                    // Cancelling stops the copy at the next 64 KiB buffer; AsyncTask then calls
                    // onCancelled instead of onPostExecute, so neither callback runs.
                    while (read >= 0 && !isCancelled) {
                        output.write(buffer, 0, read)
                        // Progress fires only when a megabyte boundary is crossed. With copied =
                        // 1,000,000 and read = 65,536, the new total 1,065,536 / 1,048,576 = 1
                        // exceeds 1,000,000 / 1,048,576 = 0, so 1 is published. A 64 KiB read
                        // never crosses two boundaries at once.
                        if ((copied + read) / MB > copied / MB) publishProgress((copied + read) / MB)
                        copied += read
                        read = input.read(buffer)
                    }
                }
            }
            file
        } catch (e: Exception) {
            e.message ?: e.toString()
        }

        private fun getDisplayName(): String =
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                // A null cursor or a cursor with no rows gives null, and either falls back to the
                // Uri's last path segment.
                if (it.moveToFirst()) it.getString(0) else null
            } ?: uri.lastPathSegment!!

        override fun onProgressUpdate(vararg values: Long?) = onProgress(values[0]!!)

        override fun onPostExecute(result: Any) = if (result is File) onLoaded(result) else onError(result.toString())
    }

    companion object {
        private const val MB = 1048576
        /**
         * Only the latest task is kept; starting another replaces the reference.
         */
        private var asyncTask: AsyncTask<Unit, Long, Any>? = null

        @Suppress("DEPRECATION")
        fun getFileFromUri(context: Context, uri: Uri, cacheDir: File, onProgress: (Long) -> Unit, onLoaded: (File) -> Unit, onError: (String) -> Unit) {
            // execute runs tasks on AsyncTask's serial executor, so a second copy waits until the
            // first has finished.
            asyncTask = CopyTask(context, uri, cacheDir, onProgress, onLoaded, onError).execute()
        }

        /**
         * A task that is pending or finished counts as not running.
         */
        fun isAsyncTaskRunning() = asyncTask?.status == AsyncTask.Status.RUNNING

        fun getAsyncTask() = asyncTask

        /**
         * The file itself when it is free, else the first free "<name>(n).<ext>" beside it.
         */
        fun getNewFile(file: File): File {
            var newFile = file
            var n = 1
            // Each try is built from the original name, so clip.mp4 with clip(1).mp4 already taken
            // becomes clip(2).mp4, not clip(1)(1).mp4.
            while (newFile.exists()) newFile = File(file.parentFile, "${file.nameWithoutExtension}(${n++}).${file.extension}")
            return newFile
        }
    }
}
