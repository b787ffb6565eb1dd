package obdeno.baseffmpeg.meta

/**
 * resolution is "WxH", audioBitrate in kbps (0 without audio), durationSec and sizeBytes as FFprobe gives them.
 */
data class VideoMeta(
    val resolution:   String,
    val audioBitrate: Int,
    val durationSec:  Double,
    val sizeBytes:    Long,
    val codec:        String
)
