/*
 * Shows SelectableFiles as a three-column grid of cards. The fragment's whole view is a bare
 * GridView, which populateSelectableGrid3 fills once the view exists. Each card shows the file
 * name, marked files get a highlight color, and taps go to the caller's listener together with the
 * card.
 */
package obdeno.basefragment.mediaitem

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import obdeno.basefragment.mediaitem.model.SelectableFile

/**
 * A grid of the given files, one card each showing the file's name.
 */
class MediaItemFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        GridView(requireContext())

    fun populateSelectableGrid3(selectableFiles: List<SelectableFile>, listener: OnItemClickListener) {
        // requireView throws IllegalStateException before onCreateView has run or after the view
        // is destroyed.
        val gridView = requireView() as GridView
        gridView.numColumns = 3
        gridView.adapter = object : BaseAdapter() {
            override fun getCount() = selectableFiles.size

            override fun getItem(position: Int) = selectableFiles[position]

            override fun getItemId(position: Int) = position.toLong()

            // A new card is built for every position and convertView is never reused, so each
            // card's color depends only on its own item.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup) = CardView(parent.context).apply {
                val item = selectableFiles[position]
                addView(TextView(context).apply {
                    text = item.file.name
                    setPadding(16, 48, 16, 48)
                })
                // Unmarked cards keep CardView's default background.
                if (item.marked) setCardBackgroundColor(Color.rgb(255, 224, 130))
                // The listener receives the item, its grid position and the card itself.
                setOnClickListener { listener.onItemClick(item, position, this) }
            }
        }
    }
}
