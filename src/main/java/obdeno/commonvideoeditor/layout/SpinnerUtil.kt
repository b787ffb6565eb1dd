/*
 * Fills a spinner with the given labels in the platform's dropdown layout and preselects one of
 * them by index.
 */
package obdeno.commonvideoeditor.layout

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.Spinner

class SpinnerUtil {

    fun setSpinnerArray(context: Context, spinner: Spinner, items: Array<String>, selectedIndex: Int) {
        spinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, items)
        spinner.setSelection(selectedIndex)
    }
}
