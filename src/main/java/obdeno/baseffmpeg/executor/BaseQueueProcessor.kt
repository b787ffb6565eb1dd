/*
 * Runs a list of work items in order, one at a time, and reports progress, completion,
 * cancellation and failure through optional callbacks. startProcessingQueue installs one FFmpeg
 * statistics listener and starts the item at queueIndex. The subclass's processNext launches the
 * work, and since nothing here advances queueIndex, the subclass must raise it and call
 * processNextOrFinish again when an item ends. Once the index passes the end, the queue is cleared
 * and the finished callback gets how many items ran. Progress events are handled on the main
 * thread, where they read the queue and queueIndex.
 */
package obdeno.baseffmpeg.executor

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.arthenica.mobileffmpeg.Config

/**
 * queueIndex is zero-based, queueSize counts every item added since the last reset, and percent is
 * clamped to 0..100.
 */
data class QueueProcessStatus(val queueIndex: Int, val queueSize: Int, val percent: Int)

/**
 * Runs its items one after another. Items added while one runs are picked up when it ends.
 */
abstract class BaseQueueProcessor<T> {

    /**
     * Finished items stay in the list, so queueIndex also counts the items already handled; the
     * list only shrinks in resetQueue.
     */
    private val queue = mutableListOf<T>()
    protected var queueIndex = 0
    private val mainHandler = Handler(Looper.getMainLooper())

    private var processChangeCallback: ((QueueProcessStatus) -> Unit)? = null
    private var processFinishedCallback: ((Int) -> Unit)? = null
    private var processCanceledCallback: ((Int, String) -> Unit)? = null
    private var processFailedCallback: ((Int, String, Bundle) -> Unit)? = null

    abstract fun processNext(processItem: T)

    /** Whole seconds of output that make 100 percent. */
    abstract fun getVideoDurationForPercentCalculation(processItem: T): Int

    /** Returns the queue's new size. */
    fun addToQueue(processItem: T): Int {
        queue.add(processItem)
        return queue.size
    }

    fun startProcessingQueue() {
        Config.enableStatisticsCallback { statistics ->
            mainHandler.post {
                // A statistics event that arrives after a reset, when queueIndex no longer points
                // at an item, is dropped.
                val processItem = queue.getOrNull(queueIndex) ?: return@post
                // Converts the item's duration to milliseconds, using at least one second so that
                // a zero or negative duration cannot divide by zero.
                val durationMs = 1000 * getVideoDurationForPercentCalculation(processItem).coerceAtLeast(1)
                // statistics.time is the output position in milliseconds: for a 20-second item at
                // 5000 ms this gives 100 * 5000 / 20000 = 25. The Long product keeps the
                // multiplication from overflowing, and coerceIn caps an overshoot at 100.
                val percent = (100L * statistics.time / durationMs).toInt().coerceIn(0, 100)
                processChangeCallback?.invoke(QueueProcessStatus(queueIndex, queue.size, percent))
            }
        }
        processNextOrFinish()
    }

    /** Starts the item at queueIndex, or reports the finished count and resets the queue. */
    fun processNextOrFinish() {
        if (queueIndex < queue.size) {
            processNext(queue[queueIndex])
        } else {
            // The count is taken before resetQueue clears the list, so the callback sees how many
            // items ran, and any items it adds start from an empty queue.
            val count = queue.size
            resetQueue()
            processFinishedCallback?.invoke(count)
        }
    }

    fun resetQueue() {
        queue.clear()
        queueIndex = 0
    }

    fun setProcessChangeCallback(callback: (QueueProcessStatus) -> Unit) {
        processChangeCallback = callback
    }

    fun setOnProcessFinished(callback: (Int) -> Unit) {
        processFinishedCallback = callback
    }

    fun setOnProcessCanceled(callback: (Int, String) -> Unit) {
        processCanceledCallback = callback
    }

    fun setOnProcessFailed(callback: (Int, String, Bundle) -> Unit) {
        processFailedCallback = callback
    }

    protected fun onProcessCanceled(msgId: Int, eventName: String) {
        processCanceledCallback?.invoke(msgId, eventName)
    }

    protected fun onProcessFailed(msgId: Int, eventName: String, eventBundle: Bundle) {
        processFailedCallback?.invoke(msgId, eventName, eventBundle)
    }
}
