/*
 * Picks a display mode for the frame rate the game asks for and applies it to the activity window.
 * Only modes with the current physical resolution are considered. Among those, it prefers the
 * lowest refresh rate that covers the request, and otherwise takes the highest one offered. The
 * chosen mode id is stored on the activity, so a repeated request does nothing.
 */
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

public final class RefreshRateTask implements Runnable {
    public final GameActivity activity;
    public final int fps;

    @Override // java.lang.Runnable
    public final void run() {
        GameActivity gameActivity = this.activity;
        try {
            // Activity.getDisplay exists only from API 30, so older versions use the window
            // manager's default display.
            Display display = Build.VERSION.SDK_INT >= 30 ? gameActivity.getDisplay() : gameActivity.getWindowManager().getDefaultDisplay();
            if (display == null) {
                return;
            }
            Display.Mode current = display.getMode();
            Display.Mode[] modes = display.getSupportedModes();
            Intrinsics.checkNotNullExpressionValue(modes, "getSupportedModes(...)");
            List matches = new ArrayList();
            for (Display.Mode mode : modes) {
                // Matching the current physical size means a rate change never also changes the
                // resolution.
                if (mode.getPhysicalWidth() == current.getPhysicalWidth() && mode.getPhysicalHeight() == current.getPhysicalHeight()) {
                    matches.add(mode);
                }
            }
            if (matches.isEmpty()) {
                return;
            }
            List fits = new ArrayList();
            Iterator it = matches.iterator();
            while (true) {
                boolean hasNext = it.hasNext();
                int fps = this.fps;
                if (hasNext) {
                    Object next = it.next();
                    float rr = ((Display.Mode) next).getRefreshRate();
                    // A 1 Hz allowance lets a 59.94 Hz mode count for a request of 60 fps.
                    if (rr >= fps - 1.0f) {
                        fits.add(next);
                    }
                } else {
                    // Prefer the lowest refresh rate that still covers the requested fps
                    Iterator fitIterator = fits.iterator();
                    Object lowestFit = null;
                    if (fitIterator.hasNext()) {
                        Object lowest = fitIterator.next();
                        if (fitIterator.hasNext()) {
                            float lowestRate = ((Display.Mode) lowest).getRefreshRate();
                            do {
                                Object candidate = fitIterator.next();
                                float candidateRate = ((Display.Mode) candidate).getRefreshRate();
                                // With modes at 60, 90 and 120 Hz, a request of 90 keeps 90 and
                                // 120 as fits and picks 90. Strict comparison keeps the first mode
                                // when rates are equal.
                                if (Float.compare(lowestRate, candidateRate) > 0) {
                                    lowest = candidate;
                                    lowestRate = candidateRate;
                                }
                            } while (fitIterator.hasNext());
                        }
                        lowestFit = lowest;
                    }
                    Display.Mode best = (Display.Mode) lowestFit;
                    if (best == null) {
                        // Otherwise fall back to the highest refresh rate available
                        Iterator matchIterator = matches.iterator();
                        Object highest = null;
                        if (matchIterator.hasNext()) {
                            highest = matchIterator.next();
                            if (matchIterator.hasNext()) {
                                float highestRate = ((Display.Mode) highest).getRefreshRate();
                                do {
                                    Object candidate = matchIterator.next();
                                    float candidateRate = ((Display.Mode) candidate).getRefreshRate();
                                    if (Float.compare(highestRate, candidateRate) < 0) {
                                        highest = candidate;
                                        highestRate = candidateRate;
                                    }
                                } while (matchIterator.hasNext());
                            }
                        }
                        best = (Display.Mode) highest;
                        if (best == null) {
                            return;
                        }
                    }
                    // The applied mode id is kept in appliedModeId, so asking again for the same
                    // mode leaves the window untouched.
                    if (best.getModeId() == gameActivity.appliedModeId) {
                        return;
                    }
                    // The id is stored before setAttributes. If that call throws, the same mode is
                    // not tried again.
                    gameActivity.appliedModeId = best.getModeId();
                    Window window = gameActivity.getWindow();
                    WindowManager.LayoutParams attributes = gameActivity.getWindow().getAttributes();
                    attributes.preferredDisplayModeId = best.getModeId();
                    // Both the mode id and its refresh rate are written to the window attributes.
                    attributes.preferredRefreshRate = best.getRefreshRate();
                    window.setAttributes(attributes);
                    Log.i("SolroVo", "display mode " + best.getRefreshRate() + " Hz for " + fps + " fps");
                    return;
                }
            }
        } catch (Exception e) {
            // Any failure in querying or setting modes is logged as a warning and leaves the
            // window as it was.
            Log.w("SolroVo", "refresh rate: " + e);
        }
    }

    /**
     * The argument order is (fps, activity), the reverse of the field order.
     */
    public RefreshRateTask(int fps, GameActivity gameActivity) {
        this.activity = gameActivity;
        this.fps = fps;
    }
}
