/*
 * File helpers: a file Uri for a File, and a filtered, sorted listing of a directory that is empty
 * when the directory is missing or not a directory.
 */
package obdeno.commonvideoeditor.file

import android.net.Uri
import java.io.File

object FileUtil {

    fun fileToUri(file: File): Uri = Uri.fromFile(file)

    /**
     * The files directly in dir whose names contain nameContains, in the given order.
     */
    fun listFiles(dir: File, nameContains: String, sortedBy: SortedBy): List<File> =
        dir.listFiles { file -> file.name.contains(nameContains) }.orEmpty().sortedWith(sortedBy.comparator)
}
