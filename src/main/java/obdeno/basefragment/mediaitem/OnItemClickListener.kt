/*
 * The callback for a tap on a grid card, given the item, its position and the card.
 */
package obdeno.basefragment.mediaitem

import androidx.cardview.widget.CardView
import obdeno.basefragment.mediaitem.model.SelectableFile

interface OnItemClickListener {
    fun onItemClick(item: SelectableFile, position: Int, view: CardView)
}
