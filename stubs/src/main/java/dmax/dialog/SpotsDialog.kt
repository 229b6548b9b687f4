// Stand-in for the SpotsDialog library's loading dialog: an AlertDialog showing an indeterminate spinner.
package dmax.dialog

import android.app.AlertDialog
import android.content.Context
import android.widget.ProgressBar

class SpotsDialog private constructor(context: Context, cancelable: Boolean) : AlertDialog(context) {
    init {
        setView(ProgressBar(context).apply { isIndeterminate = true })
        setCancelable(cancelable)
    }

    /**
     * Unlike the library's Builder, this one offers no setMessage or setTheme.
     */
    class Builder {
        private var context: Context? = null
        private var cancelable = true
        fun setContext(context: Context) = apply { this.context = context }
        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
        fun build(): AlertDialog = SpotsDialog(context!!, cancelable)
    }
}
