/*
 * Exposes methods that page JavaScript calls on the GameActivity. They hand out the startup
 * config, store settings, forward display and keyboard requests to the UI thread, and feed
 * game-clock ticks to the speed check. The speed check keeps a timed sample window in the
 * activity's speedCheck object and reports once through its reporter.
 */
package app.login;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solrovo.mobile.GameActivity;

import app.common.Pair;

import kotlin.collections.ArrayDeque;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.Arrays;
import java.util.NoSuchElementException;

import org.json.JSONObject;

public final class JsBridge {
    public final GameActivity activity;

    public JsBridge(GameActivity gameActivity) {
        this.activity = gameActivity;
    }

    @JavascriptInterface
    public final String config() {
        // Returns the current JSON text, including any settings stored by saveSettings.
        return this.activity.configJson;
    }

    @JavascriptInterface
    public final void ready() {
        Log.i("SolroVo", "game player loaded");
    }

    @JavascriptInterface
    public final void saveSettings(String json) {
        Intrinsics.checkNotNullParameter(json, "json");
        // A string of 65536 characters or more is dropped silently and nothing is stored.
        if (json.length() >= 65536) {
            return;
        }
        GameActivity gameActivity = this.activity;
        // The preferences always get the new string. configJson changes only if it still parses,
        // and it holds the settings as a string value, not as a nested object.
        gameActivity.getSharedPreferences("nu_mobile", Context.MODE_PRIVATE).edit().putString("game_settings", json).apply();
        try {
            gameActivity.configJson = new JSONObject(gameActivity.configJson).put("settings", json).toString();
        } catch (Exception unused) {
        }
    }

    @JavascriptInterface
    public final void setRefreshRate(int fps) {
        GameActivity gameActivity = this.activity;
        // JavascriptInterface methods run on a WebView background thread, so window changes are
        // posted to the UI thread.
        gameActivity.runOnUiThread(new RefreshRateTask(fps, gameActivity));
    }

    @JavascriptInterface
    public final void showKeyboard() {
        GameActivity gameActivity = this.activity;
        gameActivity.runOnUiThread(new HeartbeatTask(1, gameActivity));
    }

    // Compares the game clock against the device uptime to detect speed hacks
    @JavascriptInterface
    public final void tick(String jsNow) {
        Intrinsics.checkNotNullParameter(jsNow, "jsNow");
        LazyHolder monitor = this.activity.speedCheck;
        // Text that does not parse becomes NaN and is ignored, so it never adds a sample.
        Double parsed = StringsKt.toDoubleOrNull(jsNow);
        double gameTime = parsed != null ? parsed : Double.NaN;
        // Ticks are handled under the monitor's lock, so the sample window and strikes change as
        // one unit.
        synchronized (monitor) {
            // After one report, every later tick is ignored.
            if (!monitor.reported && !Double.isNaN(gameTime)) {
                long time = SystemClock.uptimeMillis();
                boolean empty = monitor.samples.isEmpty();
                int strikes = 0;
                if (!empty) {
                    ArrayDeque samples = monitor.samples;
                    if (samples.isEmpty()) {
                        throw new NoSuchElementException("ArrayDeque is empty.");
                    }
                    // A long pause since the last sample starts a fresh measurement
                    if (time - ((Number) ((Pair) samples.last()).second).longValue() > 15000L) {
                        monitor.samples.clear();
                        monitor.strikes = 0;
                    }
                }
                monitor.samples.addLast(new Pair(Double.valueOf(gameTime), Long.valueOf(time)));
                // Old samples are dropped while more than two remain and the oldest is over 30
                // seconds old. This keeps the oldest remaining sample at about 30 seconds back.
                while (true) {
                    ArrayDeque samples = monitor.samples;
                    if (samples.size() <= 2) {
                        break;
                    }
                    if (samples.isEmpty()) {
                        throw new NoSuchElementException("ArrayDeque is empty.");
                    }
                    if (time - ((Number) ((Pair) samples.first()).second).longValue() <= 30000L) {
                        break;
                    }
                    monitor.samples.removeFirst();
                }
                ArrayDeque samples = monitor.samples;
                if (samples.isEmpty()) {
                    throw new NoSuchElementException("ArrayDeque is empty.");
                }
                Pair first = (Pair) samples.first();
                long dt = time - ((Number) first.second).longValue();
                // No judgement is made until the window spans at least 25 seconds.
                if (dt < 25000L) {
                    return;
                }
                // When jsNow counts milliseconds, a normal clock gives a rate near 1. For example,
                // first sample (1000, 0) and this tick (42000, 30000) give 41000/30000 ≈ 1.37,
                // which is above 1.35 and counts as a strike.
                double rate = (gameTime - ((Number) first.first).doubleValue()) / dt;
                if (rate > 1.35d || rate < 0.7d) {
                    strikes = monitor.strikes + 1;
                }
                // Any reading inside the range resets strikes to 0, so three abnormal readings in
                // a row are needed.
                monitor.strikes = strikes;
                if (strikes >= 3) {
                    monitor.reported = true;
                    // The reporter is called while the lock is still held. String.format uses the
                    // default locale, so the decimal separator may vary.
                    monitor.reporter.invoke("ความเร็วเวลาในเกมผิดปกติ (x" + String.format("%.2f", Arrays.copyOf(new Object[]{Double.valueOf(rate)}, 1)) + ") - พบโปรแกรมเร่ง/ชะลอความเร็ว");
                }
                return;
            }
        }
    }
}
