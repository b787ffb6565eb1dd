package obdeno.videocompressor.service

import androidx.core.os.bundleOf

class SettingsHandler {

    companion object {

        fun getCompressVideoCommand(cs: CompressSettings): Array<String> {
            // Cropping to even width and height keeps the encoder from rejecting odd dimensions
            val keepAspectRatioFilter = if (cs.keepAspectRatio) {
                // "decrease" scales the video down to fit inside w×h. The crop then trims each side
                // to an even size, so 641 becomes 640.
                String.format("scale=w=%s:h=%s:force_original_aspect_ratio=decrease,crop=trunc(iw/2)*2:trunc(ih/2)*2", cs.width, cs.height)
            } else {
                "crop=trunc(iw/2)*2:trunc(ih/2)*2"
            }
            // One argument each, so a quote or space in a path stays part of it.
            return arrayOf("-i", cs.inputFile?.absolutePath.toString(),
                "-vf", keepAspectRatioFilter,
                "-c:v", cs.encoder,
                "-crf", cs.crfQuality,
                "-c:a", "aac", "-b:a", cs.audioBitrate,
                cs.outputFile?.absolutePath.toString())
        }

        fun getSettingsBundle(cs: CompressSettings) = bundleOf(
            "fileSizeMB"       to cs.inputFile!!.length()/1048576,
            "width"            to cs.width,
            "height"           to cs.height,
            "keepAspectRation" to cs.keepAspectRatio,
            "encoder"          to cs.encoder,
            "crfQuality"       to cs.crfQuality,
            "audioBitrate"     to cs.audioBitrate,
            "durationSec"      to cs.durationSec
        )
    }
}
