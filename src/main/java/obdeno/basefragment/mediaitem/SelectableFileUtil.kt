/*
 * Wraps files as unmarked SelectableFiles and highlights the leading ones.
 */
package obdeno.basefragment.mediaitem

import android.content.Context
import android.os.Bundle
import java.io.File
import obdeno.basefragment.mediaitem.model.SelectableFile

object SelectableFileUtil {

    fun videoListToSelectableList(context: Context, videoFiles: List<File>) = videoFiles.map { SelectableFile(it) }

    /**
     * Marks the first completedCount items of the list, the ones just made.
     */
    fun animateCompletedItems(arguments: Bundle?, selectableFiles: List<SelectableFile>) {
        // A null bundle or a missing key gives 0 and marks nothing; a count above the list size
        // marks every item.
        selectableFiles.take(arguments?.getInt("completedCount") ?: 0).forEach { it.marked = true }
    }
}
