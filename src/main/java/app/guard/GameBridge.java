/*
 * Exposes methods to the game's JavaScript through a WebView bridge, and each method acts on the
 * single GameActivity passed to the constructor. Settings flow both ways: config returns the
 * activity's settingsJson string, and saveSettings persists a new settings string and merges it
 * into that same JSON under the key settings, so a later config call sees it. Calls that touch the
 * display or keyboard are posted to the UI thread, because JavaScript interface methods are
 * invoked off it. tick feeds game timestamps into the activity's shared ConnectionState and locks
 * that object while it updates a sample queue and a strike count.
 */
package app.guard;

import android.os.SystemClock;
import android.util.Log;
import android.webkit.JavascriptInterface;

import app.checks.KotlinChecks;
import app.collections.SampleQueue;
import app.common.Pair;
import app.text.NumberPattern;
import app.text.NumberPatterns;
import com.solrovo.mobile.GameActivity;

import java.util.Arrays;
import java.util.NoSuchElementException;

import org.json.JSONObject;

public final class GameBridge {
    public final GameActivity activity;

    public GameBridge(GameActivity gameActivity) {
        this.activity = gameActivity;
    }

    @JavascriptInterface
    public final String config() {
        return this.activity.settingsJson;
    }

    @JavascriptInterface
    public final void ready() {
        Log.i("SolroVo", "game player loaded");
    }

    @JavascriptInterface
    public final void saveSettings(String str) {
        KotlinChecks.checkNotNullParameter(str, "json");
        // Strings of 65536 characters or more are dropped silently, so nothing is stored or
        // merged.
        if (str.length() < 65536) {
            GameActivity gameActivity = this.activity;
            gameActivity.getSharedPreferences("nu_mobile", 0).edit().putString("game_settings", str).apply();
            // If settingsJson is not valid JSON, the exception is swallowed, so the preference is
            // saved but the in-memory config keeps its old value.
            try {
                JSONObject jSONObject = new JSONObject(gameActivity.settingsJson);
                jSONObject.put("settings", str);
                gameActivity.settingsJson = jSONObject.toString();
            } catch (Exception unused) {
            }
        }
    }

    @JavascriptInterface
    public final void setRefreshRate(int i) {
        GameActivity gameActivity = this.activity;
        gameActivity.runOnUiThread(new RefreshRateSetter(gameActivity, i));
    }

    @JavascriptInterface
    public final void showKeyboard() {
        GameActivity gameActivity = this.activity;
        gameActivity.runOnUiThread(new GameActivityTask(gameActivity, 1));
    }

    // Compares the game's clock against the device uptime to detect speed hacks
    @JavascriptInterface
    public final void tick(String str) {
        KotlinChecks.checkNotNullParameter(str, "jsNow");
        ConnectionState connectionState = this.activity.securityMonitor;
        Double doubleOrNull = null;
        try {
            NumberPattern numberPattern = NumberPatterns.instance;
            // Only strings that the shared numeric pattern accepts are parsed; anything else, or a
            // parse failure, becomes NaN, and the call then returns without touching the queue.
            if (numberPattern.pattern.matcher(str).matches()) {
                doubleOrNull = Double.valueOf(Double.parseDouble(str));
            }
        } catch (NumberFormatException unused) {
        }
        Double valueOf = Double.valueOf(doubleOrNull != null ? doubleOrNull.doubleValue() : Double.NaN);
        synchronized (connectionState) {
            // Once enabled is true, every later tick returns here, so no further samples are taken
            // or reports sent.
            if (connectionState.enabled || Double.isNaN(valueOf.doubleValue())) {
                return;
            }
            long uptimeMillis = SystemClock.uptimeMillis();
            if (!connectionState.queue.isEmpty()) {
                SampleQueue queue = connectionState.queue;
                if (queue.isEmpty()) {
                    throw new NoSuchElementException("ArrayDeque is empty.");
                }
                // If the newest stored sample is more than 15000 ms of uptime old, the history and
                // strike count are discarded, so a gap in ticks is not read as a change in clock
                // speed.
                if (uptimeMillis - ((Number) ((Pair) queue.elements[queue.wrapIndex(queue.size() - 1 + queue.head)]).second).longValue() > 15000) {
                    connectionState.queue.clear();
                    connectionState.count = 0;
                }
            }
            connectionState.queue.addLast(new Pair(valueOf, Long.valueOf(uptimeMillis)));
            // Drops the oldest samples while more than two remain and the oldest is over 30000 ms
            // old, which keeps a window of about 30 s that always holds at least two points.
            while (connectionState.queue.count > 2) {
                SampleQueue queue2 = connectionState.queue;
                if (queue2.isEmpty()) {
                    throw new NoSuchElementException("ArrayDeque is empty.");
                }
                if (uptimeMillis - ((Number) ((Pair) queue2.elements[queue2.head]).second).longValue() <= 30000) {
                    break;
                }
                connectionState.queue.removeFirst();
            }
            SampleQueue queue3 = connectionState.queue;
            if (queue3.isEmpty()) {
                throw new NoSuchElementException("ArrayDeque is empty.");
            }
            Pair oldest = (Pair) queue3.elements[queue3.head];
            long longValue = uptimeMillis - ((Number) oldest.second).longValue();
            // No rate is judged until the window spans at least 25000 ms of device uptime.
            if (longValue < 25000) {
                return;
            }
            // This is the ratio of game-clock advance to uptime across the window. For example, a
            // game clock that advances 50000 over 25000 ms gives 2.0, which lies outside 0.7 to
            // 1.35 and so counts as a strike.
            double doubleValue = (valueOf.doubleValue() - ((Number) oldest.first).doubleValue()) / longValue;
            // Any in-range ratio resets the strike count, so only three consecutive out-of-range
            // ticks trigger the report.
            connectionState.count = (doubleValue > 1.35d || doubleValue < 0.7d) ? connectionState.count + 1 : 0;
            if (connectionState.count >= 3) {
                connectionState.enabled = true;
                StringBuilder sb = new StringBuilder("ความเร็วเวลาในเกมผิดปกติ (x");
                Object[] objArr = {Double.valueOf(doubleValue)};
                String format = String.format("%.2f", Arrays.copyOf(objArr, objArr.length));
                sb.append(format);
                sb.append(") - พบโปรแกรมเร่ง/ชะลอความเร็ว");
                // The report text includes the offending ratio formatted to two decimals.
                connectionState.listener.report(sb.toString());
            }
        }
    }
}
