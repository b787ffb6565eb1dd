// Replacement for mobile-ffmpeg's FFmpeg, which no registry here serves and whose native code can't run
// here: it runs Debian's ffmpeg program on a worker thread, one command at a time.
package com.arthenica.mobileffmpeg

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong

fun interface ExecuteCallback {
    fun apply(executionId: Long, returnCode: Int)
}

object FFmpeg {

    private val executionIds = AtomicLong()
    private val timePattern = Regex("time=(\\d+):(\\d+):(\\d+(\\.\\d+)?)")
    @Volatile private var process: Process? = null
    @Volatile private var cancelled = false

    /**
     * Statistics come from ffmpeg's progress lines on the worker thread; the callback gets the
     * return code on the main thread.
     */
    fun executeAsync(arguments: Array<String>, executeCallback: ExecuteCallback): Long {
        val executionId = executionIds.incrementAndGet()
        cancelled = false
        Thread {
            val output = StringBuilder()
            val exitCode = try {
                // Starts the host's ffmpeg program as a child process, where mobile-ffmpeg runs
                // ffmpeg in-process through its native library; -nostdin stops it reading the
                // test's standard input.
                val started = ProcessBuilder(listOf("ffmpeg", "-nostdin") + arguments).redirectErrorStream(true).start()
                process = started
                // ffmpeg ends each progress line with '\r', which ends a line here too.
                started.inputStream.bufferedReader().useLines { lines ->
                    lines.forEach { line ->
                        output.append(line).append('\n')
                        timePattern.find(line)?.destructured?.let { (h, m, s) ->
                            val timeMs = ((h.toLong() * 60 + m.toLong()) * 60 + s.toDouble()) * 1000
                            Config.statisticsCallback?.apply(Statistics(timeMs.toLong()))
                        }
                    }
                }
                started.waitFor()
            } catch (e: IOException) {
                output.append(e.message)
                1
            }
            Config.lastCommandOutput = output.toString()
            val returnCode = if (cancelled) Config.RETURN_CODE_CANCEL else exitCode
            Handler(Looper.getMainLooper()).post { executeCallback.apply(executionId, returnCode) }
        }.start()
        return executionId
    }

    /** Ends the running ffmpeg, whose callback then gets RETURN_CODE_CANCEL. */
    fun cancel() {
        cancelled = true
        process?.destroy()
    }
}
