package obdeno.videocompressor.service

import androidx.core.os.bundleOf

class SettingsHandler {

    companion object {

        fun getCompressVideoCommand(cs: CompressSettings): String {
            // Cropping to even width and height keeps the encoder from rejecting odd dimensions
            val keepAspectRationFilter = if (cs.keepAspectRation) {
                // "increase" scales the video up to cover w×h. The crop then trims each side to an
                // even size, so 641 becomes 640.
                String.format("-vf scale=w=%s:h=%s%s,crop=trunc(iw/2)*2:trunc(ih/2)*2", cs.width, cs.height, ":force_original_aspect_ratio=increase")
            } else {
                "-vf crop=trunc(iw/2)*2:trunc(ih/2)*2"
            }
            return String.format("-i '%s' %s -c:v %s -crf %s -c:a aac -b:a %s '%s'",
                cs.inputFile?.absolutePath,
                keepAspectRationFilter,
                cs.encoder,
                cs.crfQuality,
                cs.audioBitrate,
                cs.outputFile?.absolutePath)
        }

        fun getSettingsBundle(cs: CompressSettings) = bundleOf(
            "fileSizeMB"       to cs.inputFile!!.length()/1048576,
            "width"            to cs.width,
            "height"           to cs.height,
            "keepAspectRation" to cs.keepAspectRation,
            "encoder"          to cs.encoder,
            "crfQuality"       to cs.crfQuality,
            "audioBitrate"     to cs.audioBitrate,
            "durationSec"      to cs.durationSec
        )
    }
}
