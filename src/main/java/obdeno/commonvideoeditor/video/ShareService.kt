/*
 * Builds an ACTION_SEND intent that hands a video to another app through a FileProvider content
 * Uri.
 */
package obdeno.commonvideoeditor.video

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/**
 * The authority must be the one of a FileProvider that the app's manifest declares over the file.
 */
class ShareService(private val context: Context, private val authority: String) {

    fun getShareMediaIntent(file: File) = Intent(Intent.ACTION_SEND).apply {
        type = "video/*"
        putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, authority, file))
        // Lets the receiving app read the content Uri without holding storage permission itself.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
