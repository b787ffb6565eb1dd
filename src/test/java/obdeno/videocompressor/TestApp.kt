/*
 * Helpers let Robolectric tests drive MainActivity as a user would. A test launches the activity
 * and feeds it a clip through pick, which answers the picker request the button starts. It then
 * polls with waitFor while real threads, such as the ffmpeg worker, post back to the paused main
 * looper. clip() must be called before the app reads the file, because it registers the duration
 * the shadow retriever reports for that uri. The compression helpers expect a loaded video and
 * read the dialog the start button shows.
 */
package obdeno.videocompressor

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.GridView
import android.widget.Spinner
import android.widget.TextView
import androidx.navigation.findNavController
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

// What the tests share: a 4 s 640x480 clip made once by Debian's ffmpeg, the app started from
// MainActivity, and waiting on its background work.

private val clipDir: File = Files.createTempDirectory("clips").toFile().apply { deleteOnExit() }

/**
 * Lazy, so ffmpeg runs at most once per test JVM and only when a test needs a clip; -t 4 cuts both
 * endless lavfi sources to 4 s.
 */
val clipFile: File by lazy {
    val file = File(clipDir, "source.mp4")
    val ffmpeg = ProcessBuilder(
        "ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=640x480:rate=25,noise=alls=60:allf=t",
        "-f", "lavfi", "-i", "sine=frequency=440", "-t", "4", "-c:v", "libx264", "-preset", "ultrafast",
        "-pix_fmt", "yuv420p", "-c:a", "aac", file.path
    ).inheritIO().start()
    // inheritIO puts ffmpeg's errors on the test console; a nonzero exit throws
    // IllegalStateException here.
    check(ffmpeg.waitFor() == 0) { "ffmpeg could not make the clip" }
    file
}

/** A copy of the clip under the given name; the host's MediaMetadataRetriever reports its 4 s. */
fun clip(name: String = "clip.mp4"): Uri {
    val file = File(clipDir, name)
    // An existing copy is kept, since copyTo throws when the target already exists.
    if (!file.exists()) clipFile.copyTo(file)
    val uri = Uri.fromFile(file)
    val dataSource = DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri)
    ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000")
    return uri
}

fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

fun launch(intent: Intent? = null): MainActivity = start(intent).get()

/**
 * With 0 ms this runs only tasks already due; a larger value also advances the paused clock.
 */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun waitFor(what: String, done: () -> Boolean) {
    // The limit is wall-clock time, because background threads run in real time while the main
    // looper's clock stays paused.
    val end = System.currentTimeMillis() + 30000
    while (true) {
        idle()
        if (done()) return
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        // Lets worker threads progress before the next round runs what they posted.
        Thread.sleep(20)
    }
}

val MainActivity.destination get() = findNavController(R.id.nav_host_fragment).currentDestination?.id

fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

/**
 * Also false when the id is not in the current layout.
 */
fun MainActivity.visible(id: Int) = findViewById<View>(id)?.visibility == View.VISIBLE

fun MainActivity.spinnerItems(id: Int) = findViewById<Spinner>(id).adapter.let { a -> List(a.count) { a.getItem(it).toString() } }

fun MainActivity.metaText(containerId: Int) = (findViewById<android.view.ViewGroup>(containerId).getChildAt(0) as TextView).text.toString()

/** Answers the picker that the button opens with the uri; returns the picker's intent. */
fun MainActivity.pick(uri: Uri, buttonId: Int = R.id.selectVideoButton): Intent {
    click(buttonId)
    // Takes the intent off Robolectric's queue of activities started for a result.
    val started = shadowOf(this).nextStartedActivityForResult
    shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    return started.intent
}

fun MainActivity.waitLoaded() = waitFor("the video to load") { visible(R.id.videoToProcessContainer) }

fun loadClip(): MainActivity = launch().apply {
    pick(clip())
    waitLoaded()
}

fun MainActivity.startCompression(): AlertDialog {
    click(R.id.startProcessingImage)
    return ShadowAlertDialog.getLatestAlertDialog()
}

fun MainActivity.compressInBackground() {
    startCompression().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    idle()
}

fun MainActivity.savedVideosGrid() = findViewById<android.view.ViewGroup>(R.id.fragmentContainer).getChildAt(0) as GridView

fun MainActivity.openSavedVideos(): GridView {
    click(R.id.toSavedVideosButton)
    // Advances the clock 600 ms so that delayed tasks run before the grid is read.
    idle(600)
    return savedVideosGrid()
}
