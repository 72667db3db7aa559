/*
 * Sets a view's bottom padding to the on-screen keyboard's height, so content sits above it.
 */
package app.login;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import kotlin.jvm.internal.Intrinsics;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    @Override
    // android.view.View.OnApplyWindowInsetsListener
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        Intrinsics.checkNotNullParameter(v, "v");
        Intrinsics.checkNotNullParameter(insets, "insets");
        Insets ime = insets.getInsets(WindowInsets.Type.ime());
        Intrinsics.checkNotNullExpressionValue(ime, "getInsets(...)");
        // With the keyboard hidden, ime.bottom is 0 and the padding goes back to 0. The insets are
        // returned unconsumed, so child views still receive them.
        v.setPadding(0, 0, 0, ime.bottom);
        return insets;
    }
}
