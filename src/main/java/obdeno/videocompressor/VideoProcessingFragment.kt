/*
 * Drives one video-compression screen: it copies the chosen video into the cache, shows its
 * metadata and player, offers spinner choices capped to the input's own resolution and audio
 * bitrate, and turns the selected labels into a CompressSettings job for a queue processor shared
 * through the companion object. Starting a job either opens a progress dialog or, when a
 * background run is already active, just appends to the queue. The screen reads the global
 * ProcessStatus flag to decide whether progress goes to the dialog or to the notification.
 * Callbacks registered in onResume route progress, completion, cancellation and failure back into
 * this screen's UI and navigation.
 */
package obdeno.videocompressor

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.NavDeepLinkBuilder
import androidx.navigation.fragment.findNavController

import com.google.firebase.analytics.FirebaseAnalytics

import java.io.File

import obdeno.ads.AdFactoryBanner
import obdeno.ads.AdFactoryInterstitial
import obdeno.baseffmpeg.meta.VideoMetaService
import obdeno.baseffmpeg.process.DialogService
import obdeno.baseffmpeg.process.NotificationCancelReceiver
import obdeno.baseffmpeg.process.NotificationService
import obdeno.baseffmpeg.process.ProcessStatus
import obdeno.commonvideoeditor.file.FileUtil
import obdeno.commonvideoeditor.layout.MediaControllerUtil
import obdeno.commonvideoeditor.layout.SpinnerUtil
import obdeno.commonvideoeditor.video.VideoFileService
import obdeno.videocompressor.service.CompressSettings
import obdeno.videocompressor.service.CompressorQueueProcessor
import obdeno.videocompressor.service.FileHandler
import obdeno.videocompressor.service.SettingsHandler

/**
 * Spinner labels are mapped to encoder arguments at build time. The maps keep insertion order, so
 * spinner positions follow the order written here.
 */
class VideoProcessingFragment : Fragment(R.layout.fragment_video_processing) {

    private lateinit var fileHandler: FileHandler
    private lateinit var dialogService: DialogService
    private lateinit var analytics: FirebaseAnalytics

    /**
     * Label to "WIDTHxHEIGHT". setVideoMeta filters entries by comparing only the part before 'x'
     * with the input's width.
     */
    val resolutionToWidthHeight = mapOf(
        "2160p" to "3840x2160",
        "1440p" to "2560x1440",
        "1080p" to "1920x1080",
        "720p" to "1280x720",
        "480p" to "854x480",
        "360p" to "640x360"
    )

    /**
     * Spinner label to the encoder name passed in CompressSettings.encoder.
     */
    val codecToEncoder = mapOf(
        "H.264" to "libx264",
        "H.265" to "libx265"
    )
    /**
     * Reassigned in setVideoMeta to the subset valid for the loaded input; buildProcessSettings
     * looks the selected audio label up here.
     */
    var audioBitrateToRate = mapOf(
        "320 kbps" to "320k",
        "256 kbps" to "256k",
        "192 kbps" to "192k",
        "160 kbps" to "160k",
        "128 kbps" to "128k",
        "96 kbps" to "96k",
        "64 kbps" to "64k",
        "32 kbps" to "32k"
    )
    /**
     * Holds the initial full map, because reassigning audioBitrateToRate later does not change
     * this reference, so each newly loaded video is filtered against all eight rates.
     */
    private val allAudioBitrateToRate = audioBitrateToRate

    /**
     * Quality label to a CRF value, where a lower CRF keeps more quality: "5 - Best" gives 23 and
     * "1 - Low" gives 51.
     */
    val qualityToCrf = mapOf(
        "5 - Best" to "23",
        "4 - Great" to "27",
        "3 - Good" to "31",
        "2 - Moderate" to "40",
        "1 - Low" to "51"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fileHandler = FileHandler(requireContext().applicationContext)
        dialogService = DialogService(requireContext())
        analytics = FirebaseAnalytics.getInstance(requireContext())
        // Uses the same arguments as initNotificationService, which repeats this before every
        // fresh start.
        NotificationService.setupInitialState(
            requireContext().applicationContext,
            43,
            "Compressor"
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Requires a Uri argument under "videoUri"; the cast fails if it is missing or of another
        // type.
        loadVideoToProcess(arguments?.get("videoUri") as Uri)
        analytics.logEvent("select_to_compress", Bundle())
    }

    /**
     * Swaps the loaded-video container for the spinner and loading text while a copy is in
     * progress.
     */
    private fun setLoadVideoView(isLoading: Boolean) {
        requireView().findViewById<ConstraintLayout>(R.id.videoToProcessContainer).visibility =
            if (isLoading) View.GONE else View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.loadVideoProcessingProgressBar).visibility =
            if (isLoading) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.loadVideoProcessingText).visibility =
            if (isLoading) View.VISIBLE else View.GONE
        if (isLoading && context != null) requireView().findViewById<TextView>(R.id.loadVideoProcessingText).text =
            requireContext().getString(R.string.loading)
    }

    /**
     * isNewVideo true means the current input has been handed off, so only "select new video" is
     * offered; false shows the start button, plus the queue icon when a background run is active.
     */
    private fun setProcessVideoView(isNewVideo: Boolean) {
        requireView().findViewById<ImageView>(R.id.startProcessingImage).visibility =
            if (isNewVideo) View.GONE else View.VISIBLE
        requireView().findViewById<ImageView>(R.id.addToQueueImage).visibility =
            if (!isNewVideo && ProcessStatus.isBackgroundRunning()) View.VISIBLE else View.GONE
        requireView().findViewById<Button>(R.id.selectNewVideoButton).visibility =
            if (isNewVideo) View.VISIBLE else View.GONE
        requireView().findViewById<LinearLayout>(R.id.backgroundProcessContainer).visibility =
            if (ProcessStatus.isBackgroundRunning()) View.VISIBLE else View.GONE
    }

    private fun loadVideoToProcess(inputUri: Uri) {
        setLoadVideoView(true)
        // The three callbacks report copy progress in MB, the copied File, or an error message;
        // each checks context first, since requireContext and requireView throw once the fragment
        // is detached.
        VideoFileService.getFileFromUri(requireContext().applicationContext, inputUri, requireContext().cacheDir, { sizeMb ->
            if (context != null) requireView().findViewById<TextView>(R.id.loadVideoProcessingText)?.text =
                requireContext().getString(R.string.loading_video_x_mb, sizeMb)
        }, { inputFile ->
            if (context != null) {
                // onVideoLoaded runs before the loading view is hidden, so the spinners and player
                // are filled by the time the container becomes visible.
                onVideoLoaded(inputUri, inputFile)
                setLoadVideoView(false)
            }
        }, { errMsg ->
            if (context != null) {
                Toast.makeText(
                    requireContext().applicationContext,
                    errMsg,
                    Toast.LENGTH_LONG
                ).show()
                // On a load error the screen closes instead of staying with no input.
                findNavController().popBackStack()
            }
        })
    }

    private fun onVideoLoaded(inputUri: Uri, inputFile: File) {
        // FileHandler must know the input before setVideoMeta and setInputVideoPlayer, which read
        // its videoMeta and inputFile.
        fileHandler.onInputFileLoaded(inputUri, inputFile)
        setVideoMeta()
        setInputVideoPlayer()
        requireView().findViewById<VideoView>(R.id.inputVideoView).start()
        setProcessVideoView(false)
        requireView().findViewById<Button>(R.id.cancelProcessButton).setOnClickListener {
            // The notification service is stopped before the cancel request is sent; the label
            // stays "cancelling" until the processor's cancel callback resets the view.
            NotificationService.stopService(requireContext().applicationContext)
            NotificationCancelReceiver.cancelProcess(requireContext().applicationContext)
            requireView().findViewById<TextView>(R.id.backgroundProcessTextView)
                .setText(requireContext().getString(R.string.cancelling))
        }
        requireView().findViewById<ImageView>(R.id.startProcessingImage).setOnClickListener {
            // With a background run active, the job is appended to the running queue; otherwise a
            // new run with a progress dialog is started.
            if (ProcessStatus.isBackgroundRunning()) {
                addProcessToQueue()
            } else {
                prepareNewProcessStart()
            }
        }
        requireView().findViewById<Button>(R.id.selectNewVideoButton).setOnClickListener {
            val intent = Intent(
                Intent.ACTION_GET_CONTENT
            )
            intent.type = "video/*"
            // The request code 100 must match the check in onActivityResult.
            @Suppress("DEPRECATION")
            startActivityForResult(
                intent, 100
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful pick with the same request code reloads the screen with the new video.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            requireView().findViewById<Button>(R.id.selectNewVideoButton).visibility = View.GONE
            loadVideoToProcess(data?.data ?: throw NullPointerException())
            analytics.logEvent("select_new_to_compress", Bundle())
        }
    }

    private fun prepareNewProcessStart() {
        // Order matters: the job is queued before the status is reset and before
        // startProcessingQueue, so the queue is never empty when processing begins.
        initNotificationService()
        buildAndAddProcessSettingsToQueue()
        ProcessStatus.resetStatus()
        // The dialog callback hides the dialog and moves the current run to the background, from
        // then on reporting via the notification.
        dialogService.showCreateProgressDialog({
            dialogService.hideCreateProgressDialog()
            startBackgroundProcess()
        }, AdFactoryBanner.createLoadingBannerAdUnit(
            requireContext().applicationContext
        ))
        queueProcessor.startProcessingQueue()
    }

    /**
     * Only reached when a background run is active; the screen switches to new-video state so the
     * same input is not queued twice.
     */
    private fun addProcessToQueue() {
        buildAndAddProcessSettingsToQueue()
        AdFactoryInterstitial.showInterstitialAd()
        Toast.makeText(
            requireContext().applicationContext,
            requireContext().getString(R.string.your_video_is_queued),
            Toast.LENGTH_LONG
        ).show()
        setProcessVideoView(true)
    }

    private fun initNotificationService() {
        NotificationService.setupInitialState(
            requireContext().applicationContext,
            43,
            "Compressor"
        )
    }

    private fun buildAndAddProcessSettingsToQueue() {
        // A fresh output file is created per job so queued jobs do not share an output path;
        // playback stops before the settings are read.
        fileHandler.createNewOutputFile()
        requireView().findViewById<VideoView>(R.id.inputVideoView).stopPlayback()
        val processSettings = buildProcessSettings()
        val queueSize = queueProcessor.addToQueue(processSettings)
        // Each call replaces the notification's pending intent, so the latest queue size decides
        // the target: with 3 queued jobs a tap opens the saved-videos list with completedCount 3,
        // with 1 it opens the comparison for this file.
        if (queueSize > 1) {
            setNotificationCompletedIntent(
                R.id.SavedVideosFragment,
                bundleOf("completedCount" to queueSize)
            )
        } else {
            setNotificationCompletedIntent(R.id.CompareResultFragment, fileHandler.getResultBundle())
        }
    }

    private fun setVideoMeta() {
        requireView().findViewById<FrameLayout>(R.id.inputMetaContainer).removeAllViews()
        val videoMetaService = VideoMetaService(requireContext())
        requireView().findViewById<FrameLayout>(R.id.inputMetaContainer).addView(videoMetaService.createVideoMetaView(fileHandler.videoMeta))

        // Only offer resolutions and audio bitrates that do not exceed the input video's own
        val videoResolutions = mutableMapOf("Original" to "Original")
        // Example: a 1920x1080 input keeps 1080p, 720p, 480p and 360p after "Original"; a portrait
        // 1080x1920 input keeps only 480p and 360p, because just the width is compared.
        val lowerResolutionToWidthHeight =
            resolutionToWidthHeight.filter { it.value.split('x')[0].toInt() <= fileHandler.videoMeta.resolution.split('x')[0].toInt() }
        videoResolutions.putAll(lowerResolutionToWidthHeight)
        val lowerAudioBitrateToRate =
            allAudioBitrateToRate.filter {
                it.value.split('k')[0].toInt() <= fileHandler.videoMeta.audioBitrate
            }
        // The input's own rate is put first so spinner index 0 selects it. For a 128 kbps input
        // the keys become 128, 96, 64 and 32 kbps (the duplicate 128 key keeps its first
        // position); for 100 kbps they become 100, 96, 64 and 32.
        audioBitrateToRate = mapOf(
            fileHandler.videoMeta.audioBitrate.toString() + " kbps" to fileHandler.videoMeta.audioBitrate.toString() + "k"
        ) + lowerAudioBitrateToRate
        SpinnerUtil().setSpinnerArray(requireContext(), requireView().findViewById<Spinner>(R.id.resolutionsSpinner), videoResolutions.keys.toTypedArray(), 0)
        SpinnerUtil().setSpinnerArray(requireContext(), requireView().findViewById<Spinner>(R.id.videoCodecSpinner), codecToEncoder.keys.toTypedArray(), 0)
        SpinnerUtil().setSpinnerArray(requireContext(), requireView().findViewById<Spinner>(R.id.audioBitrateSpinner), audioBitrateToRate.keys.toTypedArray(), 0)
        // Index 1 preselects "4 - Great" (CRF 27); the other spinners start at their first entry.
        SpinnerUtil().setSpinnerArray(requireContext(), requireView().findViewById<Spinner>(R.id.videoQualitySpinner), qualityToCrf.keys.toTypedArray(), 1)
    }

    private fun setInputVideoPlayer() {
        MediaControllerUtil().setMediaController(requireContext(), requireView().findViewById<VideoView>(R.id.inputVideoView))
        requireView().findViewById<VideoView>(R.id.inputVideoView).setVideoURI(FileUtil.fileToUri(fileHandler.inputFile))
    }

    private fun buildProcessSettings(): CompressSettings {
        // "Original" reuses the input's resolution string, so scalingChanged below stays false and
        // no resize is requested.
        val outputResolution = if (requireView().findViewById<Spinner>(R.id.resolutionsSpinner).selectedItem.toString() == "Original") {
            fileHandler.videoMeta.resolution
        } else {
            resolutionToWidthHeight[requireView().findViewById<Spinner>(R.id.resolutionsSpinner).selectedItem.toString()]!!
        }
        val metaResolution = fileHandler.videoMeta.resolution
        // Example: input 1920x1080 with "720p" selected gives output "1280x720", width "1280",
        // height "720", and scalingChanged true.
        val scalingChanged = metaResolution != outputResolution
        val videoWidth = outputResolution.split("x")[0]
        val videoHeight = outputResolution.split("x")[1]
        val videoCodec = codecToEncoder[requireView().findViewById<Spinner>(R.id.videoCodecSpinner).selectedItem.toString()]!!
        val videoQuality = qualityToCrf[requireView().findViewById<Spinner>(R.id.videoQualitySpinner).selectedItem.toString()]!!
        // Looks up the filtered map set by setVideoMeta, whose keys match the audio spinner's
        // entries.
        val audioBitrate = audioBitrateToRate[requireView().findViewById<Spinner>(R.id.audioBitrateSpinner).selectedItem.toString()]!!
        val inputFile = fileHandler.inputFile
        val outputFile = fileHandler.outputFile
        val duration = fileHandler.getCeilDuration()
        val compressSettings = CompressSettings(
            inputFile = inputFile,
            outputFile = outputFile,
            width = videoWidth,
            height = videoHeight,
            keepAspectRatio = scalingChanged,
            encoder = videoCodec,
            crfQuality = videoQuality,
            audioBitrate = audioBitrate,
            durationSec = duration
        )
        // The same settings are logged as analytics parameters on every job built, including jobs
        // added to a running queue.
        val bundle = SettingsHandler.getSettingsBundle(compressSettings)
        analytics.logEvent("start_compression",bundle)
        return compressSettings
    }

    private fun startBackgroundProcess() {
        // Setting the flag first makes the progress callback in onResume switch from dialog text
        // to notification updates.
        ProcessStatus.setBackgroundRunning(true)
        AdFactoryInterstitial.showInterstitialAd()
        Toast.makeText(
            requireContext().applicationContext,
            requireContext().getString(R.string.video_processed_in_background),
            Toast.LENGTH_LONG
        ).show()
        NotificationService.startService()
        setProcessVideoView(true)
        analytics.logEvent("start_background_process",Bundle())
    }

    private fun setNotificationCompletedIntent(
        destinationFragmentId: Int,
        destinationBundle: Bundle
    ) {
        // Builds a notification tap target that opens MainActivity at the given navigation
        // destination with these arguments.
        val pendingIntent =
            NavDeepLinkBuilder(requireContext().applicationContext)
                .setComponentName(MainActivity::class.java)
                .setGraph(R.navigation.nav_graph)
                .setDestination(destinationFragmentId)
                .setArguments(destinationBundle)
                .createPendingIntent()
        NotificationService.setPendingIntent(pendingIntent)
    }

    override fun onResume() {
        super.onResume()
        // The processor is shared by every instance of this fragment, so callbacks are
        // re-registered on each resume and bind to the current instance. Example message:
        // queueIndex 0, queueSize 3, percent 45 gives "1/3 Compressing 45%".
        queueProcessor.setProcessChangeCallback { queueProcessStatus ->
            val statusMsg = String.format(
                "%d/%d %s %d%%",
                queueProcessStatus.queueIndex + 1,
                queueProcessStatus.queueSize,
                "Compressing",
                queueProcessStatus.percent
            )
            if (ProcessStatus.isBackgroundRunning()) {
                NotificationService.updateProgress(
                    queueProcessStatus.percent,
                    statusMsg,
                    "Compression ongoing in the background. Please wait…"
                )
                // The view may be gone while the background run continues, so the text view is
                // looked up through the nullable view first.
                if (view?.findViewById<TextView>(R.id.backgroundProcessTextView) != null) {
                    requireView().findViewById<TextView>(R.id.backgroundProcessTextView)
                        .setText(statusMsg)
                }
            } else {
                dialogService.updateDialogText(statusMsg)
            }
        }

        queueProcessor.setOnProcessFinished { queueSize ->
            dialogService.hideCreateProgressDialog()
            if (ProcessStatus.isBackgroundRunning()) {
                NotificationService.completeProgress(
                    "Compression completed",
                    "Tap here to check the result"
                )
            }
            // The status is reset before the UI checks, so setProcessVideoView(false) below hides
            // the queue icon and background container.
            ProcessStatus.resetStatus()
            analytics.logEvent("compression_completed", bundleOf("count" to queueSize))
            if (isVisible) {
                if (queueSize == 1) {
                    // A visible queue icon means another video was loaded while the run went on;
                    // the user stays on it instead of being sent to the result.
                    if (requireView().findViewById<ImageView>(R.id.addToQueueImage).visibility == View.GONE) {
                        findNavController().navigate(
                            R.id.action_VideoProcessing_to_CompareResult,
                            fileHandler.getResultBundle()
                        )
                    } else {
                        analytics.logEvent("compression_completed_while_next",Bundle())
                        Toast.makeText(requireContext().applicationContext, "Compression completed", Toast.LENGTH_SHORT).show()
                        setProcessVideoView(false)
                    }
                } else {
                    // With several completed jobs the saved-videos list is shown instead of a
                    // single comparison.
                    findNavController().navigate(
                        R.id.action_VideoProcessing_to_SavedVideos,
                        bundleOf("completedCount" to queueSize)
                    )
                }
            }
        }

        queueProcessor.setOnProcessCanceled { toastMsgId, eventName ->
            handleUnsuccessfulProcess(toastMsgId, eventName, Bundle())
        }

        queueProcessor.setOnProcessFailed { toastMsgId, eventName, eventBundle ->
            handleUnsuccessfulProcess(toastMsgId, eventName, eventBundle)
        }

    }

    private fun handleUnsuccessfulProcess(toastMsgId: Int, eventName: String, eventBundle: Bundle){
        // The status is reset even when the fragment is detached, so a later start is not treated
        // as queueing onto a dead run.
        ProcessStatus.resetStatus()
        if (context != null) {
            Toast.makeText(
                requireContext().applicationContext,
                requireContext().getString(toastMsgId),
                Toast.LENGTH_SHORT
            ).show()
            analytics.logEvent(eventName, eventBundle)
            dialogService.hideCreateProgressDialog()
            // Reattaches the input to the player, since playback was stopped when the job was
            // queued.
            setInputVideoPlayer()
            setProcessVideoView(false)
        }
    }

    companion object {
        /**
         * A single processor per process, so the queue and its running job outlive any one
         * fragment instance or view.
         */
        val queueProcessor = CompressorQueueProcessor()
    }

}
