/*
 * Shows the original and compressed videos side by side, each with its metadata view, and lets the
 * user save or share the compressed one. Both File arguments are read first in onViewCreated,
 * because the metadata views, the players and the button listeners all use them.
 * prepareInputOutputVideos attaches controllers and wires the buttons, and playBothVideos reloads
 * and restarts both players from their files.
 */
package obdeno.videocompressor

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.VideoView

import androidx.fragment.app.Fragment

import com.google.firebase.analytics.FirebaseAnalytics

import java.io.File

import obdeno.ads.AdFactoryBanner
import obdeno.baseffmpeg.meta.VideoMetaService
import obdeno.baseffmpeg.process.NotificationService
import obdeno.commonvideoeditor.file.FileUtil
import obdeno.commonvideoeditor.file.ResourceUtil
import obdeno.commonvideoeditor.layout.MediaControllerUtil
import obdeno.commonvideoeditor.video.ShareService

class CompareResultFragment : Fragment(R.layout.fragment_compare_result) {

    /**
     * Set from the fragment arguments in onViewCreated, so reading either before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var inputVideoFile: File
    lateinit var outputVideoFile: File

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        NotificationService.stopService()

        // Both keys must be present and hold File values, since the non-null cast throws
        // otherwise.
        inputVideoFile = arguments?.get("inputVideoFile") as File
        outputVideoFile = arguments?.get("outputVideoFile") as File

        val inputMetaContainer = requireView().findViewById<FrameLayout>(R.id.resultInputMetaContainer)
        inputMetaContainer.addView(VideoMetaService(requireContext()).createVideoMetaViewFromFile(inputVideoFile))

        val outputMetaContainer = requireView().findViewById<FrameLayout>(R.id.resultOutputMetaContainer)
        outputMetaContainer.addView(VideoMetaService(requireContext()).createVideoMetaViewFromFile(outputVideoFile))

        prepareInputOutputVideos()
        FirebaseAnalytics.getInstance(requireContext()).logEvent("compare_result", Bundle())
        requireView().findViewById<LinearLayout>(R.id.compareAdViewContainer).addView(AdFactoryBanner.createFragmentBanner(requireContext()))
    }

    private fun prepareInputOutputVideos() {
        MediaControllerUtil().setMediaController(
            requireContext(),
            requireView().findViewById<VideoView>(R.id.inputVideoView)
        )
        MediaControllerUtil().setMediaController(
            requireContext(),
            requireView().findViewById<VideoView>(R.id.outputVideoView)
        )
        // Playback begins as soon as the view is created, and the play-both button repeats the
        // same restart.
        playBothVideos()
        requireView().findViewById<Button>(R.id.playBothButton).setOnClickListener {
            playBothVideos()
        }
        requireView().findViewById<Button>(R.id.saveResultToGalleryButton).apply {
            setOnClickListener {
                ResourceUtil.saveVideo(requireActivity(), outputVideoFile)
            }
        }
        requireView().findViewById<Button>(R.id.shareOutputButton).apply {
            setOnClickListener {
                // The authority string must match the FileProvider authority declared for the app,
                // or building the content URI fails.
                val shareIntent = ShareService(requireContext(), "obdeno.videocompressor.fileprovider").getShareMediaIntent(outputVideoFile)
                startActivity(Intent.createChooser(shareIntent, "Share compressed video"))
            }
        }
    }

    /**
     * Stops both players first, so a repeated press restarts each video from the beginning. It
     * then reloads both URIs and starts the players back to back so they begin as close together
     * as possible.
     */
    private fun playBothVideos() {
        requireView().findViewById<VideoView>(R.id.outputVideoView).stopPlayback()
        requireView().findViewById<VideoView>(R.id.inputVideoView).stopPlayback()

        requireView().findViewById<VideoView>(R.id.outputVideoView).setVideoURI(FileUtil.fileToUri(outputVideoFile))
        requireView().findViewById<VideoView>(R.id.inputVideoView).setVideoURI(FileUtil.fileToUri(inputVideoFile))
        requireView().findViewById<VideoView>(R.id.outputVideoView).start()
        requireView().findViewById<VideoView>(R.id.inputVideoView).start()
    }

}
