package app.login;

import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.solrovo.mobile.GameActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Picks a display mode with the current resolution for the requested fps and applies it to the
 * window. Any failure is only logged.
 */
public final class RefreshRateTask implements Runnable {
    public final GameActivity activity;
    public final int fps;

    @Override // java.lang.Runnable
    public final void run() {
        GameActivity gameActivity = this.activity;
        try {
            // The activity's getDisplay exists only from API 30, so earlier versions use the
            // window manager's default display.
            Display display = Build.VERSION.SDK_INT >= 30 ? gameActivity.getDisplay() : gameActivity.getWindowManager().getDefaultDisplay();
            if (display == null) {
                return;
            }
            Display.Mode current = display.getMode();
            Display.Mode[] modes = display.getSupportedModes();
            Intrinsics.checkNotNullExpressionValue(modes, "getSupportedModes(...)");
            List matches = new ArrayList();
            for (Display.Mode mode : modes) {
                // Only modes with the current physical resolution are considered, so the switch
                // never changes resolution.
                if (mode.getPhysicalWidth() == current.getPhysicalWidth() && mode.getPhysicalHeight() == current.getPhysicalHeight()) {
                    matches.add(mode);
                }
            }
            if (matches.isEmpty()) {
                return;
            }
            // With modes of 60, 90 and 120 Hz, a request for 90 fps picks 90, and a request for
            // 144 finds no fit and falls back to 120.
            List fits = new ArrayList();
            Iterator it = matches.iterator();
            while (true) {
                boolean hasNext = it.hasNext();
                int fps = this.fps;
                if (hasNext) {
                    Object next = it.next();
                    float rr = ((Display.Mode) next).getRefreshRate();
                    // One Hz of tolerance lets a 59.94 Hz mode serve a request for 60 fps.
                    if (rr >= fps - 1.0f) {
                        fits.add(next);
                    }
                } else {
                    // Prefer the lowest refresh rate that still covers the requested fps
                    Iterator it2 = fits.iterator();
                    Object next2 = null;
                    if (it2.hasNext()) {
                        Object next3 = it2.next();
                        if (it2.hasNext()) {
                            float refreshRate = ((Display.Mode) next3).getRefreshRate();
                            do {
                                Object fastest = it2.next();
                                float refreshRate2 = ((Display.Mode) fastest).getRefreshRate();
                                // Keeps the lower rate, and on a tie keeps the earlier mode.
                                if (Float.compare(refreshRate, refreshRate2) > 0) {
                                    next3 = fastest;
                                    refreshRate = refreshRate2;
                                }
                            } while (it2.hasNext());
                        }
                        next2 = next3;
                    }
                    Display.Mode best = (Display.Mode) next2;
                    if (best == null) {
                        // Otherwise fall back to the highest refresh rate available
                        Iterator it3 = matches.iterator();
                        Object next4 = null;
                        if (it3.hasNext()) {
                            next4 = it3.next();
                            if (it3.hasNext()) {
                                float refreshRate3 = ((Display.Mode) next4).getRefreshRate();
                                do {
                                    Object shallowest = it3.next();
                                    float refreshRate4 = ((Display.Mode) shallowest).getRefreshRate();
                                    // Keeps the higher rate, and on a tie keeps the earlier mode.
                                    if (Float.compare(refreshRate3, refreshRate4) < 0) {
                                        next4 = shallowest;
                                        refreshRate3 = refreshRate4;
                                    }
                                } while (it3.hasNext());
                            }
                        }
                        best = (Display.Mode) next4;
                        if (best == null) {
                            return;
                        }
                    }
                    // The applied mode id is kept in lastErrorCode, so asking again for the same
                    // mode leaves the window untouched.
                    if (best.getModeId() == gameActivity.lastErr) {
                        return;
                    }
                    gameActivity.lastErr = best.getModeId();
                    Window w = gameActivity.getWindow();
                    WindowManager.LayoutParams lp = gameActivity.getWindow().getAttributes();
                    lp.preferredDisplayModeId = best.getModeId();
                    lp.preferredRefreshRate = best.getRefreshRate();
                    w.setAttributes(lp);
                    Log.i("SolroVo", "display mode " + best.getRefreshRate() + " Hz for " + fps + " fps");
                    return;
                }
            }
        } catch (Exception e) {
            Log.w("SolroVo", "refresh rate: " + e);
        }
    }

    public RefreshRateTask(int i, GameActivity gameActivity) {
        this.activity = gameActivity;
        this.fps = i;
    }
}
