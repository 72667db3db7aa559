package app.guard

import android.content.Context
import android.view.inputmethod.InputMethodManager
import com.solrovo.mobile.GameActivity

class GameActivityTask(val activity: GameActivity, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val activity = activity
                // Run the environment check and pass a non-null result on to the UI thread.
                val result = try { SecurityScanner.checkEnvironment(activity) } catch (e: Exception) { null }
                if (result != null) activity.runOnUiThread(WorkerTask(activity, result, 0))
            }
            else -> {
                val activity = activity
                // Focus the view, then ask the input method to show the keyboard.
                val webView = activity.webView
                if (webView != null) {
                    webView.requestFocus()
                    val systemService = activity.getSystemService(Context.INPUT_METHOD_SERVICE)
                    (systemService as InputMethodManager).showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT)
                }
            }
        }
    }
}
