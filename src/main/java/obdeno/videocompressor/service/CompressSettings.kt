/*
 * Carries one compression job: source and target files, size, encoder, quality and audio bitrate
 * as strings, and duration for progress.
 */
package obdeno.videocompressor.service

import java.io.File

data class CompressSettings(
    val inputFile:         File?,
    val outputFile:        File?,
    val width:             String,
    val height:            String,
    val keepAspectRatio:   Boolean,
    val encoder:           String,
    val crfQuality:        String,
    val audioBitrate:      String,
    val durationSec:       Int
)
