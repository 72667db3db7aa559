/*
 * Copies WebView console output to logcat, skipping rapid repeats of the same text and cutting
 * long messages. It also watches every message for two emulator failure texts and posts a
 * HeartbeatTask when one appears. The last logged text and its time are kept on the GameActivity.
 */
package app.login;

import android.os.SystemClock;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.solrovo.mobile.GameActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class GameChromeClient extends WebChromeClient {
    public final GameActivity activity;

    @Override // android.webkit.WebChromeClient
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Intrinsics.checkNotNullParameter(consoleMessage, "m");
        String msg = consoleMessage.message();
        // elapsedRealtime is monotonic, so changing the wall clock does not affect the repeat
        // window.
        long now = SystemClock.elapsedRealtime();
        GameActivity gameActivity = this.activity;
        // The same message is logged again only after 5 seconds
        if (!Intrinsics.areEqual(msg, gameActivity.lastLogMessage) || now - gameActivity.lastLogTime > 5000) {
            ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();
            Intrinsics.checkNotNull(msg);
            int length = msg.length();
            // Only the first 2000 characters are logged. A 5000-character message logs characters
            // 0 to 1999.
            String substring = msg.substring(0, 2000 <= length ? 2000 : length);
            Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
            Log.d("SolroVo", "js " + level + " " + substring);
            // The untruncated text is stored, so the next comparison uses the full message.
            gameActivity.lastLogMessage = msg;
            gameActivity.lastLogTime = now;
        }
        Intrinsics.checkNotNull(msg);
        // These texts post HeartbeatTask kind 2 to the main thread. The check runs for every
        // message, including repeats that were not logged.
        if (StringsKt.contains(msg, "Unable to lock Ruffle core", true) || StringsKt.contains(msg, "RuntimeError: unreachable", true)) {
            gameActivity.ui.post(new HeartbeatTask(2, gameActivity));
        }
        // Returning true marks the message as handled by the app.
        return true;
    }

    public GameChromeClient(GameActivity gameActivity) {
        this.activity = gameActivity;
    }
}
