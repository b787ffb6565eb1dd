/*
 * Wraps a file with a mutable marked flag; because the flag is declared in the body, equals,
 * hashCode and copy ignore it.
 */
package obdeno.basefragment.mediaitem.model

import java.io.File

data class SelectableFile(val file: File) {
    /** A marked item stands out in the grid. */
    var marked = false
}
