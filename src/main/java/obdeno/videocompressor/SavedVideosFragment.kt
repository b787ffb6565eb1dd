/*
 * Lists the compressed videos saved in the app's private files directory as a selectable grid
 * inside a child fragment. The child fragment is created in onCreate. Each resume stops the
 * notification service, hides the empty-list message, shows the progress bar and swaps in a fresh
 * banner ad. After a 512 ms delay it loads the list, but only if the fragment is still visible.
 * Tapping a video navigates to the preview screen with that file as the argument.
 */
package obdeno.videocompressor

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import obdeno.ads.AdFactoryBanner
import obdeno.baseffmpeg.process.NotificationService
import obdeno.basefragment.FragmentContainerUtil
import obdeno.basefragment.mediaitem.MediaItemFragment
import obdeno.basefragment.mediaitem.OnItemClickListener
import obdeno.basefragment.mediaitem.SelectableFileUtil
import obdeno.basefragment.mediaitem.model.SelectableFile
import obdeno.commonvideoeditor.file.FileUtil
import obdeno.commonvideoeditor.file.SortedBy

class SavedVideosFragment : Fragment(R.layout.fragment_saved_videos) {

    private lateinit var mediaItemFragment: MediaItemFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created once per fragment instance, before any onResume, because loadCompressedVideos
        // fills the grid through this field.
        mediaItemFragment = FragmentContainerUtil.initFragmentContainer(childFragmentManager, R.id.fragmentContainer)
    }

    override fun onResume() {
        super.onResume()

        NotificationService.stopService(requireContext().applicationContext)

        requireView().findViewById<TextView>(R.id.noSavedVideosTextView).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.loadSavedVideosProgressBar).visibility = View.VISIBLE
        // Old views are cleared first so that repeated resumes replace the banner rather than
        // stacking a new one each time.
        requireView().findViewById<LinearLayout>(R.id.savedAdViewContainer).removeAllViews()
        requireView().findViewById<LinearLayout>(R.id.savedAdViewContainer).addView(
            AdFactoryBanner.createFragmentBanner(requireContext())
        )

        // The isVisible check skips loading when the user leaves the screen during the delay,
        // since requireView would fail once the view is gone.
        Handler().postDelayed({
            if (isVisible) {
                loadCompressedVideos()
            }
        }, 512)
    }

    private fun loadCompressedVideos() {
        // The name filter keeps only output files, whose names FileHandler builds as
        // "name-compressed.ext".
        val savedVideoFileList = FileUtil.listFiles(
            requireContext().filesDir, nameContains = "-compressed", sortedBy = SortedBy.MODIFIED
        )
        val selectableFileList = SelectableFileUtil.videoListToSelectableList(
            requireContext(), savedVideoFileList
        )

        // An empty result leaves the grid untouched and shows the message instead.
        if (selectableFileList.isEmpty()) {
            requireView().findViewById<TextView>(R.id.noSavedVideosTextView).visibility = View.VISIBLE
        } else {
            mediaItemFragment.populateSelectableGrid3(selectableFileList, object : OnItemClickListener {
                override fun onItemClick(item: SelectableFile, position: Int, view: CardView) {
                    val args = bundleOf("savedVideoFile" to item.file)
                    findNavController().navigate(R.id.action_SavedVideos_to_PreviewSavedVideo, args)
                }
            })
            SelectableFileUtil.animateCompletedItems(arguments, selectableFileList)
        }
        // Runs on both branches, so the progress bar is always hidden once loading ends.
        requireView().findViewById<ProgressBar>(R.id.loadSavedVideosProgressBar).visibility = View.GONE
    }
}
