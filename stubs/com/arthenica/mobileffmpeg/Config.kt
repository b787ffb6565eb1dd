// Replacement for mobile-ffmpeg's Config, which no registry here serves: see FFmpeg.kt.
package com.arthenica.mobileffmpeg

fun interface StatisticsCallback {
    fun apply(statistics: Statistics)
}

/** time: milliseconds of output written so far. */
class Statistics(val time: Long)

object Config {
    const val RETURN_CODE_SUCCESS = 0
    const val RETURN_CODE_CANCEL = 255

    @Volatile internal var statisticsCallback: StatisticsCallback? = null
    @Volatile internal var lastCommandOutput = ""

    fun enableStatisticsCallback(statisticsCallback: StatisticsCallback) {
        this.statisticsCallback = statisticsCallback
    }

    fun getLastCommandOutput() = lastCommandOutput
}
