/*
 * Reads a video's duration from its Uri with MediaMetadataRetriever.
 */
package obdeno.commonvideoeditor.file

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri

object VideoMetaUtil {

    /**
     * The video's duration in seconds, 0.0 when the retriever does not know it.
     */
    fun getVideoUriDuration(context: Context, uri: Uri): Double {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // The retriever gives milliseconds as text, so "12345" becomes 12.345 s.
            return (durationMs?.toDoubleOrNull() ?: 0.0) / 1000
        } finally {
            // The retriever is released even when setDataSource throws, and that exception still
            // reaches the caller.
            retriever.release()
        }
    }
}
