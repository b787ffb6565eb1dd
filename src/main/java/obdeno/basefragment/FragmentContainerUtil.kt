/*
 * Adds a new MediaItemFragment to the container and returns it. commit is asynchronous, so the
 * fragment's view, and with it populateSelectableGrid3, is not usable until the transaction runs.
 */
package obdeno.basefragment

import androidx.fragment.app.FragmentManager
import obdeno.basefragment.mediaitem.MediaItemFragment

object FragmentContainerUtil {

    fun initFragmentContainer(fragmentManager: FragmentManager, containerId: Int): MediaItemFragment {
        val mediaItemFragment = MediaItemFragment()
        fragmentManager.beginTransaction().add(containerId, mediaItemFragment).commit()
        return mediaItemFragment
    }
}
