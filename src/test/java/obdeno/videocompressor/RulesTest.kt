/*
 * Robolectric tests of the rules beneath the jobs: the exact FFmpeg arguments that SettingsHandler
 * builds, how CompressorQueueProcessor clears its queue after a failure or a cancel, and what
 * happens when a picked video cannot be read.
 */
package obdeno.videocompressor

import android.net.Uri
import java.io.File
import com.arthenica.mobileffmpeg.FFmpeg
import obdeno.videocompressor.service.CompressSettings
import obdeno.videocompressor.service.CompressorQueueProcessor
import obdeno.videocompressor.service.SettingsHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * Builds settings that write beside the test clip, with a 640 by 360 target, libx264 at crf 27
     * and 64k audio. changed says whether the size differs from the input.
     */
    private fun settings(input: File, output: String, changed: Boolean = false) =
        CompressSettings(input, File(clipFile.parentFile, output), "640", "360", changed, "libx264", "27", "64k", 4)

    @Test
    fun commandScalesOnlyWhenTheSizeChangesAndAlwaysCropsEven() {
        // Rounds each side down to an even number, so 641x361 becomes 640x360, whether or not the
        // frame is scaled.
        val crop = "crop=trunc(iw/2)*2:trunc(ih/2)*2"
        val tail = listOf("-c:v", "libx264", "-crf", "27", "-c:a", "aac", "-b:a", "64k", "${clipFile.parent}/out.mp4")
        // With the size changed, the frame shrinks to fit inside 640x360 at its own aspect ratio
        // and the crop follows; without a change only the crop runs.
        assertEquals(listOf("-i", "$clipFile", "-vf", "scale=w=640:h=360:force_original_aspect_ratio=decrease,$crop") + tail,
            SettingsHandler.getCompressVideoCommand(settings(clipFile, "out.mp4", true)).toList())
        assertEquals(listOf("-i", "$clipFile", "-vf", crop) + tail, SettingsHandler.getCompressVideoCommand(settings(clipFile, "out.mp4")).toList())
    }

    @Test
    fun failureOrCancelResetsTheQueueAndDropsTheRest() {
        val events = mutableListOf<String>()
        val queue = CompressorQueueProcessor().apply {
            // The failure is recorded with the bundle's message, so the test can check that it
            // names the missing input.
            setOnProcessFailed { _, event, bundle -> events += event + ": " + bundle.getString("message") }
            setOnProcessCanceled { _, event -> events += event }
            setOnProcessFinished { events += "finished" }
        }
        queue.addToQueue(settings(File(clipFile.parentFile, "missing.mp4"), "failed.mp4"))
        queue.addToQueue(settings(clipFile, "dropped1.mp4"))
        queue.startProcessingQueue()
        waitFor("the failure") { events.isNotEmpty() }
        // single() also proves that no finished event fired and that the second item never ran.
        assertTrue(events.single().startsWith("compressing_failed: ") && events[0].contains("missing.mp4"))
        assertFalse(File(clipFile.parentFile, "dropped1.mp4").exists())

        events.clear()
        // A size of 1 shows that the failure emptied the queue and reset its index.
        assertEquals(1, queue.addToQueue(settings(clipFile, "cancelled.mp4")))
        queue.addToQueue(settings(clipFile, "dropped2.mp4"))
        queue.startProcessingQueue()
        // Cancels the first item while it runs; the only event allowed afterwards is the cancel.
        FFmpeg.cancel()
        waitFor("the cancel") { events.isNotEmpty() }
        assertEquals(listOf("compressing_cancelled"), events)
        assertFalse(File(clipFile.parentFile, "dropped2.mp4").exists())
        // The cancel must leave the queue empty too, so the next item starts a fresh queue.
        assertEquals(1, queue.addToQueue(settings(clipFile, "next.mp4")))
    }

    @Test
    fun unreadablePickedVideoToastsAndGoesBack() {
        val activity = launch()
        activity.pick(Uri.parse("content://nowhere/missing.mp4"))
        // Waits for any toast, then lets the main looper settle before checking that navigation
        // went back to the entry screen.
        waitFor("the error") { ShadowToast.getTextOfLatestToast() != null }
        idle()
        assertEquals(R.id.EntryFragment, activity.destination)
    }
}
