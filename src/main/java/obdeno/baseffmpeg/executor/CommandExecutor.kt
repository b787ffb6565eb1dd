/*
 * Runs one FFmpeg command asynchronously and turns its return code into a callback: success,
 * cancel, or an error for every other code, which carries FFmpeg's last command output as the
 * message.
 */
package obdeno.baseffmpeg.executor

import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFmpeg

object CommandExecutor {

    /**
     * Runs the FFmpeg command; exactly one of the callbacks follows on the main thread.
     */
    fun executeCommandAsync(onSuccess: () -> Unit, onCancel: () -> Unit, onError: (String) -> Unit, command: Array<String>) {
        FFmpeg.executeAsync(command) { _, returnCode ->
            when (returnCode) {
                Config.RETURN_CODE_SUCCESS -> onSuccess()
                Config.RETURN_CODE_CANCEL -> onCancel()
                else -> onError(Config.getLastCommandOutput())
            }
        }
    }
}
