/*
 * Orderings for FileUtil.listFiles, each carrying its file comparator.
 */
package obdeno.commonvideoeditor.file

import java.io.File

enum class SortedBy(val comparator: Comparator<File>) {
    /** Newest first. */
    MODIFIED(compareByDescending { it.lastModified() })
}
