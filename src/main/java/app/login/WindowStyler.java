/*
 * Sets system bars to reappear transiently on swipe, and lets window content extend under the bars
 * instead of being inset to fit them.
 */
package app.login;

import android.view.Window;
import android.view.WindowInsetsController;

public abstract class WindowStyler {
    public static void hideBars(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    public static void applyEdgeToEdge(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
