package app.login

import android.content.Context
import android.view.inputmethod.InputMethodManager
import com.solrovo.mobile.GameActivity

class HeartbeatTask(val kind: Int, val activity: GameActivity) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // Run the environment check and pass a non-null result on to the UI thread.
                val result = try { ErrorChecker.check(activity) } catch (e: Exception) { null }
                if (result != null) activity.runOnUiThread(DeferredTask(activity, result, 0))
            }
            2 -> GameActivity.showSessionEnded(activity)
            else -> {
                // Focus the view, then ask the input method to show the keyboard.
                val webView = activity.web
                if (webView != null) {
                    webView.requestFocus()
                    val systemService = activity.getSystemService(Context.INPUT_METHOD_SERVICE)
                    (systemService as InputMethodManager).showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT)
                }
            }
        }
    }
}
