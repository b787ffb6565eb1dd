/*
 * Plays a saved compressed video with its metadata and lets the user share it, copy it to the
 * gallery or delete it. The File comes from the arguments and is read before prepareSavedVideo,
 * which builds the metadata view, starts playback and wires the three buttons.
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
import androidx.navigation.fragment.findNavController

import java.io.File

import obdeno.ads.AdFactoryBanner
import obdeno.baseffmpeg.meta.VideoMetaService
import obdeno.commonvideoeditor.file.FileUtil
import obdeno.commonvideoeditor.file.ResourceUtil
import obdeno.commonvideoeditor.layout.MediaControllerUtil
import obdeno.commonvideoeditor.video.ShareService

class PreviewSavedVideoFragment : Fragment(R.layout.fragment_preview_saved_video) {

    lateinit var savedVideoFile: File

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The savedVideoFile argument must be present as a File, or the non-null cast throws.
        savedVideoFile = arguments?.get("savedVideoFile") as File
        prepareSavedVideo()
        requireView().findViewById<LinearLayout>(R.id.previewAdViewContainer).addView(AdFactoryBanner.createFragmentBanner(requireContext()))
    }

    private fun prepareSavedVideo() {
        requireView().findViewById<FrameLayout>(R.id.previewMetaContainer).addView(
            VideoMetaService(requireContext()).createVideoMetaViewFromFile(savedVideoFile)
        )

        MediaControllerUtil().setMediaController(
            requireContext(),
            requireView().findViewById<VideoView>(R.id.savedVideoView)
        )
        // The controller is attached just before, and playback starts as soon as the view is
        // created.
        requireView().findViewById<VideoView>(R.id.savedVideoView).apply {
            setVideoURI(FileUtil.fileToUri(savedVideoFile))
            start()
        }

        requireView().findViewById<Button>(R.id.shareOutputButton).apply {
            setOnClickListener {
                // Uses the same provider authority as the comparison screen, so both share paths
                // go through one FileProvider.
                val shareIntent = ShareService(requireContext(), "obdeno.videocompressor.fileprovider").getShareMediaIntent(savedVideoFile)
                startActivity(Intent.createChooser(shareIntent, "Share compressed video"))
            }
        }
        requireView().findViewById<Button>(R.id.saveSavedToGalleryButton).apply {
            setOnClickListener {
                ResourceUtil.saveVideo(requireActivity(), savedVideoFile)
            }
        }
        requireView().findViewById<Button>(R.id.deleteSavedVideoButton).apply {
            setOnClickListener {
                // The file is removed from storage first, and popBackStack then returns to
                // whichever screen opened this preview.
                savedVideoFile.delete()
                findNavController().popBackStack()
            }
        }
    }

}
