/*
 * Picks a display mode for the frame rate the game requests and applies it to the activity's
 * window, running on the UI thread after GameBridge posts it. Only modes with the current physical
 * resolution are kept. Among them it prefers the slowest whose refresh rate reaches fps minus 1,
 * and otherwise falls back to the fastest. The chosen mode id is cached in the activity's
 * sessionState, so repeating a request for the same mode changes nothing; any exception is logged
 * as a warning and ignored.
 */
package app.guard;

import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import app.checks.KotlinChecks;
import com.solrovo.mobile.GameActivity;

import java.util.ArrayList;
import java.util.Iterator;

public final class RefreshRateSetter implements Runnable {
    public final GameActivity activity;
    /**
     * This is the frame rate the game requests. A value of 0 or below lets every mode qualify, so
     * the slowest matching mode is chosen.
     */
    public final int fps;

    public RefreshRateSetter(GameActivity gameActivity, int i) {
        this.activity = gameActivity;
        this.fps = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = GameActivity.INITIAL_STATE;
        GameActivity gameActivity = this.activity;
        try {
            // On API 30 and above the display comes from the activity; older releases use the
            // window manager's default display.
            Display display = Build.VERSION.SDK_INT >= 30 ? gameActivity.getDisplay() : gameActivity.getWindowManager().getDefaultDisplay();
            if (display == null) {
                return;
            }
            Display.Mode mode = display.getMode();
            Display.Mode[] supportedModes = display.getSupportedModes();
            KotlinChecks.checkNotNullExpressionValue(supportedModes, "getSupportedModes(...)");
            ArrayList arrayList = new ArrayList();
            for (Display.Mode mode2 : supportedModes) {
                // Only modes that match the current resolution are candidates, so a refresh-rate
                // change never changes resolution.
                if (mode2.getPhysicalWidth() == mode.getPhysicalWidth() && mode2.getPhysicalHeight() == mode.getPhysicalHeight()) {
                    arrayList.add(mode2);
                }
            }
            if (arrayList.isEmpty()) {
                return;
            }
            ArrayList arrayList2 = new ArrayList();
            Iterator it = arrayList.iterator();
            while (true) {
                boolean z = true;
                if (!it.hasNext()) {
                    break;
                }
                Object next = it.next();
                // The 1.0 tolerance lets a 59.94 Hz mode count for a 60 fps request.
                if (((Display.Mode) next).getRefreshRate() < this.fps - 1.0f) {
                    z = false;
                }
                if (z) {
                    arrayList2.add(next);
                }
            }
            // Lowest rate that still reaches the requested fps, else the highest rate available
            Iterator it2 = arrayList2.iterator();
            // For example, with fps 60 and modes at 60, 90 and 120 Hz, all three qualify and 60 is
            // picked.
            Object slowest = null;
            if (it2.hasNext()) {
                slowest = it2.next();
                if (it2.hasNext()) {
                    float refreshRate = ((Display.Mode) slowest).getRefreshRate();
                    do {
                        Object next2 = it2.next();
                        float refreshRate2 = ((Display.Mode) next2).getRefreshRate();
                        if (Float.compare(refreshRate, refreshRate2) > 0) {
                            slowest = next2;
                            refreshRate = refreshRate2;
                        }
                    } while (it2.hasNext());
                }
            }
            Display.Mode mode3 = (Display.Mode) slowest;
            // This branch is reached when every candidate falls below fps minus 1; for example,
            // fps 120 on a panel with 60 and 90 Hz modes picks 90.
            if (mode3 == null) {
                Iterator it3 = arrayList.iterator();
                Object fastest = null;
                if (it3.hasNext()) {
                    fastest = it3.next();
                    if (it3.hasNext()) {
                        float refreshRate3 = ((Display.Mode) fastest).getRefreshRate();
                        do {
                            Object next3 = it3.next();
                            float refreshRate4 = ((Display.Mode) next3).getRefreshRate();
                            if (Float.compare(refreshRate3, refreshRate4) < 0) {
                                fastest = next3;
                                refreshRate3 = refreshRate4;
                            }
                        } while (it3.hasNext());
                    }
                }
                mode3 = (Display.Mode) fastest;
            }
            // Skips when the chosen mode is already the recorded one, which avoids updating window
            // attributes on every call.
            if (mode3 == null || mode3.getModeId() == gameActivity.sessionState) {
                return;
            }
            gameActivity.sessionState = mode3.getModeId();
            Window window = gameActivity.getWindow();
            WindowManager.LayoutParams attributes = gameActivity.getWindow().getAttributes();
            attributes.preferredDisplayModeId = mode3.getModeId();
            attributes.preferredRefreshRate = mode3.getRefreshRate();
            window.setAttributes(attributes);
            Log.i("SolroVo", "display mode " + mode3.getRefreshRate() + " Hz for " + this.fps + " fps");
        } catch (Exception e) {
            Log.w("SolroVo", "refresh rate: " + e);
        }
    }
}
