/*
 * Reads a file's media information with FFprobe into a VideoMeta and renders it as a five-line
 * text view. Only the first video stream and the first audio stream are read. Missing fields fall
 * back to zero, "-" or the file's own length, and only a file that FFprobe cannot read at all
 * throws.
 */
package obdeno.baseffmpeg.meta

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.arthenica.mobileffmpeg.FFprobe
import java.io.File

class VideoMetaService(private val context: Context) {

    fun getVideoMeta(file: File): VideoMeta {
        val info = FFprobe.getMediaInformation(file.absolutePath)
            ?: throw IllegalArgumentException("No media information for " + file.name)
        // Without a video stream the resolution becomes "0x0" and the codec "-".
        val video = info.streams.firstOrNull { it.type == "video" }
        val audio = info.streams.firstOrNull { it.type == "audio" }
        return VideoMeta(
            resolution   = "${video?.width ?: 0}x${video?.height ?: 0}",
            audioBitrate = (audio?.bitrate?.toIntOrNull() ?: 0) / 1000,
            durationSec  = info.duration?.toDoubleOrNull() ?: 0.0,
            sizeBytes    = info.size?.toLongOrNull() ?: file.length(),
            codec        = video?.codec ?: "-"
        )
    }

    fun createVideoMetaView(videoMeta: VideoMeta): View {
        val view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, null) as TextView
        // Bytes are shown in binary megabytes, so 5242880 bytes prints as 5.00 MB.
        view.text = String.format(
            "Resolution: %s\nDuration: %.1f s\nSize: %.2f MB\nCodec: %s\nAudio: %d kbps",
            videoMeta.resolution, videoMeta.durationSec, videoMeta.sizeBytes / 1048576.0, videoMeta.codec, videoMeta.audioBitrate
        )
        return view
    }

    fun createVideoMetaViewFromFile(file: File) = createVideoMetaView(getVideoMeta(file))
}
