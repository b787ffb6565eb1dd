/*
 * Holds at most one progress dialog: showCreateProgressDialog creates it, updateDialogText changes
 * its message and hideCreateProgressDialog dismisses it. The last two do nothing when no dialog is
 * held.
 */
package obdeno.baseffmpeg.process

import android.app.AlertDialog
import android.content.Context
import android.view.View

class DialogService(private val context: Context) {

    private var dialog: AlertDialog? = null

    /**
     * A dialog that only its button closes: the status text, the ad and "Continue in background".
     */
    fun showCreateProgressDialog(onBackground: () -> Unit, adView: View) {
        // The empty message at build time lets later setMessage calls show text, since AlertDialog
        // only keeps a message view when one was set when it was built.
        dialog = AlertDialog.Builder(context)
            .setMessage("")
            .setView(adView)
            .setCancelable(false)
            .setPositiveButton("Continue in background") { _, _ -> onBackground() }
            .show()
    }

    fun updateDialogText(text: String) {
        dialog?.setMessage(text)
    }

    fun hideCreateProgressDialog() {
        dialog?.dismiss()
        dialog = null
    }
}
