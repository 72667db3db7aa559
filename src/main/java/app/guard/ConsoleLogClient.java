/*
 * Forwards every JavaScript console message from a WebView to the Android debug log under the tag
 * SolroVo, prefixed with js and the message level.
 */
package app.guard;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import app.checks.KotlinChecks;

public final class ConsoleLogClient extends WebChromeClient {
    @Override // android.webkit.WebChromeClient
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        KotlinChecks.checkNotNullParameter(consoleMessage, "m");
        ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();
        String message = consoleMessage.message();
        Log.d("SolroVo", "js " + level + " " + message);
        // Returning true marks the message as handled, so WebView does not log it again itself.
        return true;
    }
}
