/*
 * Runs queued compression jobs one at a time, handing each job's FFmpeg argument array from
 * SettingsHandler to the asynchronous executor.
 */
package obdeno.videocompressor.service

import androidx.core.os.bundleOf
import com.arthenica.mobileffmpeg.FFmpeg
import obdeno.baseffmpeg.executor.BaseQueueProcessor
import obdeno.baseffmpeg.executor.CommandExecutor
import obdeno.videocompressor.R

class CompressorQueueProcessor : BaseQueueProcessor<CompressSettings>() {

    override fun processNext(processItem: CompressSettings) {
        // Success advances queueIndex before processNextOrFinish, so the next item is picked.
        // Cancel and error both reset the queue, and an error also cancels FFmpeg and passes its
        // output under "message".
        CommandExecutor.executeCommandAsync(
            onSuccess = {
                queueIndex++
                processNextOrFinish()
            },
            onCancel = {
                onProcessCanceled(R.string.compressing_cancelled, "compressing_cancelled")
                resetQueue()
            },
            onError = { output: String ->
                onProcessFailed(R.string.compressing_failed, "compressing_failed", bundleOf("message" to output))
                FFmpeg.cancel()
                resetQueue()
            },
            SettingsHandler.getCompressVideoCommand(processItem)
        )
    }

    /**
     * Whole-second duration used as the total for percent progress.
     */
    override fun getVideoDurationForPercentCalculation(processItem: CompressSettings): Int {
        return processItem.durationSec
    }
}
