/*
 * Pads the bottom of a view by the current soft-keyboard (IME) inset so that content stays above
 * the keyboard.
 */
package app.guard;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import app.checks.KotlinChecks;
import com.solrovo.mobile.GameActivity;

public final class ImeInsetsListener implements View.OnApplyWindowInsetsListener {
    @Override // android.view.View.OnApplyWindowInsetsListener
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        int i = GameActivity.INITIAL_STATE;
        KotlinChecks.checkNotNullParameter(view, "v");
        KotlinChecks.checkNotNullParameter(windowInsets, "insets");
        Insets insets = windowInsets.getInsets(WindowInsets.Type.ime());
        KotlinChecks.checkNotNullExpressionValue(insets, "getInsets(...)");
        // The padding is set outright rather than added, so when the keyboard hides the inset is 0
        // and the padding returns to 0; the insets are passed on unchanged.
        view.setPadding(0, 0, 0, insets.bottom);
        return windowInsets;
    }
}
