/*
 * Holds the input video, its metadata, duration and the output file in the app's files directory
 * for a single compression job. onInputFileLoaded must run first, because it sets the lateinit
 * fields that getResultBundle and createNewOutputFile read.
 */
package obdeno.videocompressor.service

import android.content.Context
import android.net.Uri
import androidx.core.os.bundleOf
import java.io.File
import obdeno.baseffmpeg.meta.VideoMeta
import obdeno.baseffmpeg.meta.VideoMetaService
import obdeno.commonvideoeditor.file.VideoMetaUtil
import obdeno.commonvideoeditor.video.VideoFileService
import kotlin.math.ceil

class FileHandler(private val context: Context) {

    private val videoMetaService = VideoMetaService(context)

    lateinit var inputFile:  File
    lateinit var outputFile: File
    lateinit var videoMeta:  VideoMeta
    private var duration     = 0.0

    fun onInputFileLoaded(inputUri: Uri, inputFile: File) {
        this.inputFile  = inputFile
        // "clip.mp4" becomes filesDir/"clip-compressed.mp4", the pattern the saved-videos list
        // filters on.
        this.outputFile = getOutputFile(getOutputFileName(inputFile))
        this.videoMeta  = videoMetaService.getVideoMeta(inputFile)
        this.duration   = VideoMetaUtil.getVideoUriDuration(context, inputUri)
    }

    /**
     * Rounds a fractional duration up, so 12.3 gives 13.
     */
    fun getCeilDuration() = ceil(duration).toInt()

    fun createNewOutputFile() {
        outputFile = VideoFileService.getNewFile(outputFile)
    }

    fun getResultBundle() = bundleOf("inputVideoFile" to inputFile, "outputVideoFile" to outputFile)

    private fun getOutputFileName(inputFile: File) = String.format("%s-compressed.%s", inputFile.nameWithoutExtension, inputFile.extension)

    private fun getOutputFile(outputFileName: String) = File(context.filesDir, outputFileName)
}
