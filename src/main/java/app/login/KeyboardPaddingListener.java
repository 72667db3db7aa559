/*
 * Pads the bottom of the activity root by the height that the soft keyboard covers, judged from
 * the visible display frame on each layout pass.
 */
package app.login;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.solrovo.mobile.GameActivity;

import kotlin.jvm.internal.Intrinsics;

public final class KeyboardPaddingListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final GameActivity activity;

    public KeyboardPaddingListener(GameActivity gameActivity) {
        this.activity = gameActivity;
    }

    @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
    public final void onGlobalLayout() {
        GameActivity gameActivity = this.activity;
        Rect rect = new Rect();
        View root = gameActivity.root;
        if (root == null) {
            Intrinsics.throwUninitializedPropertyAccessException("root");
            throw null;
        }
        root.getWindowVisibleDisplayFrame(rect);
        int height = root.getRootView().getHeight();
        // Example: the root view is 2000 px tall and the visible frame ends at 1300, so 700 px are
        // hidden. That is above 300 (15%), so the padding becomes 700. A 100 px navigation bar
        // stays under 300 and gives 0.
        int hidden = height - rect.bottom;
        // Only a shrink of more than 15% of the height counts as the soft keyboard
        int padding = hidden > height * 0.15d ? hidden : 0;
        // Padding is set only when it changes, because setPadding starts another layout pass and
        // this listener would run again.
        if (root.getPaddingBottom() != padding) {
            root.setPadding(0, 0, 0, padding);
        }
    }
}
