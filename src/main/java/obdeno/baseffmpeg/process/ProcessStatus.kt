/*
 * A process-wide flag telling whether the running job was moved to the background; resetStatus
 * simply clears it.
 */
package obdeno.baseffmpeg.process

/**
 * Whether the running process went on in the background.
 */
object ProcessStatus {

    private var backgroundRunning = false

    fun isBackgroundRunning() = backgroundRunning

    fun setBackgroundRunning(backgroundRunning: Boolean) {
        this.backgroundRunning = backgroundRunning
    }

    fun resetStatus() {
        backgroundRunning = false
    }
}
