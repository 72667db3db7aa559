/*
 * On each global layout pass, estimates how much of the root view is covered from below by
 * comparing the visible display frame with the root height, then pads the activity's root layout
 * by that amount. It reads rootLayout from the activity each time and throws if that property is
 * not yet set.
 */
package app.guard;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import app.checks.KotlinChecks;
import com.solrovo.mobile.GameActivity;

public final class KeyboardPaddingListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final GameActivity activity;

    public KeyboardPaddingListener(GameActivity gameActivity) {
        this.activity = gameActivity;
    }

    @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
    public final void onGlobalLayout() {
        int i = GameActivity.INITIAL_STATE;
        Rect rect = new Rect();
        GameActivity gameActivity = this.activity;
        View view = gameActivity.rootLayout;
        if (view == null) {
            KotlinChecks.throwUninitializedProperty("root");
            throw null;
        }
        view.getWindowVisibleDisplayFrame(rect);
        View view2 = gameActivity.rootLayout;
        if (view2 == null) {
            KotlinChecks.throwUninitializedProperty("root");
            throw null;
        }
        int height = view2.getRootView().getHeight();
        // For example, a height of 2000 with a visible bottom of 1400 gives 600 covered, which is
        // above the 300 threshold, so the padding becomes 600; 200 covered would count as 0.
        int i2 = height - rect.bottom;
        // Only a covered area above 15% of the height counts as the soft keyboard
        if (i2 <= height * 0.15d) {
            i2 = 0;
        }
        View view3 = gameActivity.rootLayout;
        if (view3 == null) {
            KotlinChecks.throwUninitializedProperty("root");
            throw null;
        }
        // Padding is changed only when it differs, which avoids a redundant update on every layout
        // pass.
        if (view3.getPaddingBottom() != i2) {
            View view4 = gameActivity.rootLayout;
            if (view4 != null) {
                view4.setPadding(0, 0, 0, i2);
            } else {
                KotlinChecks.throwUninitializedProperty("root");
                throw null;
            }
        }
    }
}
