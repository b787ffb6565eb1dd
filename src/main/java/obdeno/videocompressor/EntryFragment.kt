/*
 * Starting screen where the user picks a video through the system content picker or opens the
 * saved videos. The chosen URI goes to the processing screen under the key videoUri. Opening this
 * screen also cancels any task VideoFileService reports as running.
 */
package obdeno.videocompressor

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import obdeno.ads.AdFactoryBanner
import obdeno.commonvideoeditor.video.VideoFileService

class EntryFragment : Fragment(R.layout.fragment_entry) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<LinearLayout>(R.id.entryAdViewContainer).addView(AdFactoryBanner.createFragmentBanner(requireContext()))

        requireView().findViewById<Button>(R.id.selectVideoButton).setOnClickListener {
            retrieveVideoToCompress()
        }
        requireView().findViewById<Button>(R.id.toSavedVideosButton).setOnClickListener {
            findNavController().navigate(R.id.action_Entry_to_SavedVideos)
        }

        // cancel(true) allows a running task to be interrupted, and the safe call skips a null
        // task.
        if (VideoFileService.isAsyncTaskRunning()) {
            VideoFileService.getAsyncTask()?.cancel(true)
        }
    }

    private fun retrieveVideoToCompress() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "video/*"
        }
        startActivityForResult(intent, 100)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a confirmed pick with the request code from retrieveVideoToCompress continues. data
        // may still be null, which gives a null videoUri.
        if(requestCode == 100 && resultCode == Activity.RESULT_OK) {
            val bundle = bundleOf("videoUri" to data?.data)
            // The action is defined from the entry destination, so navigating from anywhere else
            // would throw.
            if (findNavController().currentDestination?.id == R.id.EntryFragment) {
                findNavController().navigate(R.id.action_Entry_to_VideoProcessing, bundle)
            }
        }
    }

}
