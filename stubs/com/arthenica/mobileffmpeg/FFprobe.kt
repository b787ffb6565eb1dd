// Replacement for mobile-ffmpeg's FFprobe, which no registry here serves: it runs Debian's ffprobe
// program and reads its JSON.
package com.arthenica.mobileffmpeg

import org.json.JSONObject

class StreamInformation(val type: String?, val codec: String?, val width: Long?, val height: Long?, val bitrate: String?)

class MediaInformation(val duration: String?, val size: String?, val streams: List<StreamInformation>)

object FFprobe {

    /** Null when ffprobe can't read the file. */
    fun getMediaInformation(path: String): MediaInformation? {
        // Runs the host's ffprobe program, not the library's in-process one, and keeps only a few
        // format and stream fields from its JSON.
        val process = ProcessBuilder("ffprobe", "-v", "quiet", "-print_format", "json", "-show_format", "-show_streams", path)
            .redirectErrorStream(true).start()
        val json = process.inputStream.bufferedReader().readText()
        if (process.waitFor() != 0) return null
        val root = JSONObject(json)
        val format = root.getJSONObject("format")
        val streams = root.optJSONArray("streams")
        return MediaInformation(
            format.optString("duration", null),
            format.optString("size", null),
            List(streams?.length() ?: 0) { i ->
                val stream = streams!!.getJSONObject(i)
                StreamInformation(
                    stream.optString("codec_type", null),
                    stream.optString("codec_name", null),
                    if (stream.has("width")) stream.getLong("width") else null,
                    if (stream.has("height")) stream.getLong("height") else null,
                    stream.optString("bit_rate", null)
                )
            }
        )
    }
}
