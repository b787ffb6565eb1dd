/*
 * Robolectric end-to-end tests of the app's user jobs: picking or receiving a video, compressing
 * it in the foreground, in the background or as a queue, cancelling, comparing the result, and
 * managing saved videos. Each test drives MainActivity through its navigation destinations and
 * polls with waitFor until the asynchronous FFmpeg work has moved the UI on. It then checks the
 * screen, the files written to filesDir and cacheDir, notifications, toasts and outgoing intents.
 * assertSavesAndShares covers the save-to-gallery and share steps that several screens offer.
 */
package obdeno.videocompressor

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Environment
import android.widget.LinearLayout
import android.widget.VideoView
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import androidx.navigation.findNavController
import java.io.File
import obdeno.baseffmpeg.process.NotificationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView

/** One test a job, each run from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {

    /**
     * The entry screen is the first destination, both of its buttons are visible, and its ad
     * container holds exactly one view.
     */
    @Test
    fun startShowsEntryScreen() {
        val activity = launch()
        assertEquals(R.id.EntryFragment, activity.destination)
        assertTrue(activity.visible(R.id.selectVideoButton) && activity.visible(R.id.toSavedVideosButton))
        assertEquals(1, activity.findViewById<LinearLayout>(R.id.entryAdViewContainer).childCount)
    }

    @Test
    fun pickVideoOpensProcessing() {
        val activity = launch()
        val uri = clip()
        val picker = activity.pick(uri)
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("video/*", picker.type)
        activity.waitLoaded()
        assertEquals(R.id.VideoProcessingFragment, activity.destination)
        assertEquals(uri, activity.findNavController(R.id.nav_host_fragment).currentBackStackEntry!!.arguments!!.get("videoUri"))
    }

    /**
     * A video shared to the app with ACTION_SEND and EXTRA_STREAM opens processing. Its copy lands
     * in cacheDir under the display name with the source's length.
     */
    @Test
    fun sharedVideoOpensProcessing() {
        val started = start(Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, clip("shared.mp4")))
        started.get().waitLoaded()
        // Turning the device rebuilds the activity, which stays on processing.
        val activity = started.recreate().get()
        activity.waitLoaded()
        assertEquals(R.id.VideoProcessingFragment, activity.destination)
        assertEquals(clipFile.length(), File(activity.cacheDir, "shared.mp4").length())
    }

    /**
     * After loading, the clip's copy, metadata and playing preview appear, and the three settings
     * spinners carry their fixed choices.
     */
    @Test
    fun loadShowsMetaPlayerAndSettings() {
        val activity = loadClip()
        assertEquals(clipFile.length(), File(activity.cacheDir, "clip.mp4").length())
        assertTrue(activity.metaText(R.id.inputMetaContainer).contains("640x480"))
        assertEquals(ShadowVideoView.START, shadowOf(activity.findViewById<VideoView>(R.id.inputVideoView)).currentVideoState)
        assertEquals(listOf("Original", "360p"), activity.spinnerItems(R.id.resolutionsSpinner))
        assertEquals(listOf("H.264", "H.265"), activity.spinnerItems(R.id.videoCodecSpinner))
        val audioBitrates = activity.spinnerItems(R.id.audioBitrateSpinner)
        // The first audio entry is derived from the clip's own bitrate and must be 65 to 99 kbps;
        // the entry itself is the failure message.
        assertTrue(audioBitrates[0], Regex("(6[5-9]|[7-9]\\d) kbps").matches(audioBitrates[0]))
        assertEquals(listOf("64 kbps", "32 kbps"), audioBitrates.drop(1))
        // The quality spinner must default to its fourth-level entry.
        assertEquals("4 - Great", activity.findViewById<android.widget.Spinner>(R.id.videoQualitySpinner).selectedItem)
    }

    /**
     * An apostrophe in the file name must survive the command, and an existing output name must be
     * skipped rather than overwritten.
     */
    @Test
    fun compressOpensResultUnderFreeName() {
        val activity = launch().apply { pick(clip("it's.mp4")); waitLoaded() }
        File(activity.filesDir, "it's-compressed.mp4").writeText("taken")
        // Index 1 selects 360p, following the order checked in loadShowsMetaPlayerAndSettings.
        activity.findViewById<android.widget.Spinner>(R.id.resolutionsSpinner).setSelection(1)
        val dialog = activity.startCompression()
        waitFor("the result") { activity.destination == R.id.CompareResultFragment }
        // The dialog keeps its last status text, which must read as item 1 of 1 with a whole
        // percent.
        assertTrue(Regex("1/1 Compressing \\d+%").matches(shadowOf(dialog).message))
        assertTrue(File(activity.filesDir, "it's-compressed(1).mp4").length() > 0)
        // The file that already held the output name is untouched.
        assertEquals("taken", File(activity.filesDir, "it's-compressed.mp4").readText())
        // 360p fits the 4:3 clip inside 640x360.
        assertTrue(activity.metaText(R.id.resultOutputMetaContainer).contains("480x360"))
    }

    /**
     * Background compression starts NotificationService, shows the background panel and, when
     * done, posts a completed notification that opens the result.
     */
    @Test
    fun backgroundCompressionNotifiesAndOpensResult() {
        val activity = loadClip()
        activity.compressInBackground()
        assertEquals(NotificationService::class.java.name, shadowOf(activity.application).nextStartedService.component!!.className)
        assertTrue(activity.visible(R.id.backgroundProcessContainer))
        // Going back to the entry screen leaves the compression running.
        activity.onBackPressed()
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        var progress: Notification? = null
        waitFor("the compression") {
            // Only progress notifications carry actions, so this keeps the last progress
            // notification seen before completion replaced it.
            notifications.getNotification(43)?.takeIf { it.actions != null }?.let { progress = it }
            notifications.getNotification(43)?.extras?.getString(Notification.EXTRA_TITLE) == "Compression completed"
        }
        assertTrue(Regex("1/1 Compressing \\d+%").matches(progress!!.extras.getString(Notification.EXTRA_TITLE)!!))
        assertEquals("Cancel", progress!!.actions[0].title)
        val completed = notifications.getNotification(43)
        // Launching the activity with the intent that the completed notification's tap sends must
        // land on the result screen.
        val tapped = launch(shadowOf(completed.contentIntent).savedIntents.last())
        assertEquals(R.id.CompareResultFragment, tapped.destination)
    }

    /**
     * A second video picked while the first compresses in the background is queued. When both are
     * done, the saved videos screen opens with the two new outputs highlighted.
     */
    @Test
    fun queuedVideoOpensSavedVideosMarked() {
        val activity = loadClip()
        // Modified time 0 makes this file sort last in the newest-first grid, below both new
        // outputs.
        File(activity.filesDir, "old-compressed.mp4").apply { writeText("old") }.setLastModified(0)
        activity.compressInBackground()
        activity.pick(clip("second.mp4"), R.id.selectNewVideoButton)
        waitFor("the second video") { activity.visible(R.id.addToQueueImage) }
        activity.click(R.id.startProcessingImage)
        assertEquals(activity.getString(R.string.your_video_is_queued), ShadowToast.getTextOfLatestToast())
        waitFor("both compressions") { activity.destination == R.id.SavedVideosFragment }
        idle(600)
        assertTrue(File(activity.filesDir, "second-compressed.mp4").length() > 0)
        val grid = activity.savedVideosGrid()
        // The two new outputs share the highlight color and the old file keeps the plain one, as
        // animateCompletedItems marks only the leading completed items.
        val colors = List(3) { (grid.adapter.getView(it, null, grid) as CardView).cardBackgroundColor.defaultColor }
        assertEquals(colors[0], colors[1])
        assertNotEquals(colors[1], colors[2])
    }

    /**
     * Cancelling a background compression toasts the cancel, hides the background panel and offers
     * the start button again.
     */
    @Test
    fun cancelStopsCompression() {
        val activity = loadClip()
        activity.compressInBackground()
        activity.click(R.id.cancelProcessButton)
        val cancelled = activity.getString(R.string.compressing_cancelled)
        waitFor("the cancel") { ShadowToast.getTextOfLatestToast() == cancelled }
        assertTrue(activity.visible(R.id.startProcessingImage))
        assertFalse(activity.visible(R.id.backgroundProcessContainer))
    }

    /**
     * With default settings the output keeps the input's 640x480, plays alongside it, is named
     * after the input plus -compressed, and can be saved and shared.
     */
    @Test
    fun compareResultPlaysSavesAndShares() {
        val activity = loadClip()
        activity.startCompression()
        waitFor("the result") { activity.destination == R.id.CompareResultFragment }
        assertTrue(activity.metaText(R.id.resultInputMetaContainer).contains("640x480"))
        assertTrue(activity.metaText(R.id.resultOutputMetaContainer).contains("640x480"))
        val output = shadowOf(activity.findViewById<VideoView>(R.id.outputVideoView))
        activity.click(R.id.playBothButton)
        assertEquals(ShadowVideoView.START, output.currentVideoState)
        assertTrue(output.videoURIString.endsWith("/clip-compressed.mp4"))
        assertSavesAndShares(activity, R.id.saveResultToGalleryButton, "clip-compressed.mp4")
    }

    /**
     * The saved videos screen shows its empty message first, then lists only compressed outputs,
     * newest first, and keeps a single ad after a pause and resume.
     */
    @Test
    fun savedVideosListsCompressedNewestFirst() {
        val started = start()
        val activity = started.get()
        activity.openSavedVideos()
        assertTrue(activity.visible(R.id.noSavedVideosTextView))
        activity.onBackPressed()
        idle()
        File(activity.filesDir, "old-compressed.mp4").apply { writeText("old") }.setLastModified(0)
        File(activity.filesDir, "new-compressed.mp4").writeText("new")
        // other.mp4 lacks the -compressed suffix and must not be listed.
        File(activity.filesDir, "other.mp4").writeText("other")
        val grid = activity.openSavedVideos()
        assertFalse(activity.visible(R.id.noSavedVideosTextView))
        val names = List(grid.adapter.count) { grid.adapter.getView(it, null, grid) as CardView }
            .map { (it.getChildAt(0) as android.widget.TextView).text }
        assertEquals(listOf("new-compressed.mp4", "old-compressed.mp4"), names)
        started.pause().resume()
        assertEquals(1, activity.findViewById<LinearLayout>(R.id.savedAdViewContainer).childCount)
    }

    /**
     * Tapping a saved video opens its preview, which shows metadata, saves, shares and deletes.
     * Deleting removes the file and returns to the now empty list.
     */
    @Test
    fun previewSharesSavesAndDeletes() {
        val activity = launch()
        val saved = clipFile.copyTo(File(activity.filesDir, "saved-compressed.mp4"))
        val grid = activity.openSavedVideos()
        grid.adapter.getView(0, null, grid).performClick()
        idle()
        assertEquals(R.id.PreviewSavedVideoFragment, activity.destination)
        assertTrue(activity.metaText(R.id.previewMetaContainer).contains("640x480"))
        assertSavesAndShares(activity, R.id.saveSavedToGalleryButton, saved.name)
        activity.click(R.id.deleteSavedVideoButton)
        idle(600)
        assertFalse(saved.exists())
        assertEquals(R.id.SavedVideosFragment, activity.destination)
        assertTrue(activity.visible(R.id.noSavedVideosTextView))
    }

    /**
     * Saving must put a file of the same name into the shared Movies folder. Sharing must start a
     * chooser whose wrapped ACTION_SEND carries the FileProvider Uri of that file.
     */
    private fun assertSavesAndShares(activity: MainActivity, saveButtonId: Int, name: String) {
        activity.click(saveButtonId)
        assertTrue(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name).exists())
        // FileProvider keeps the first test's filesDir as its root; each test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        activity.click(R.id.shareOutputButton)
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("content://obdeno.videocompressor.fileprovider/files/$name", share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString())
    }
}
