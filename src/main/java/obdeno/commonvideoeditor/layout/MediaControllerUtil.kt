/*
 * Attaches the standard play, pause and seek controls to a VideoView, anchored to that view.
 */
package obdeno.commonvideoeditor.layout

import android.content.Context
import android.widget.MediaController
import android.widget.VideoView

class MediaControllerUtil {

    fun setMediaController(context: Context, videoView: VideoView) {
        val mediaController = MediaController(context)
        mediaController.setAnchorView(videoView)
        videoView.setMediaController(mediaController)
    }
}
