/*
 * Lets window content draw into display cutout areas along short screen edges.
 */
package app.login;

import android.view.WindowManager;

public abstract class DisplayCutoutHelper {
    public static void enableCutoutMode(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
