package app.login;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import com.solrovo.mobile.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Mode 0 swaps the login page for the server page and loads the servers. Mode 2 returns the
 * launcher's Typeface. Any other mode returns the "nu_mobile" preferences, so callers must cast
 * accordingly.
 */
public final class LazyFactory implements Function0 {
    public final int mode;
    public final MainActivity activity;

    public LazyFactory(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        MainActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                View loginPage = activity.loginPage;
                if (loginPage == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("loginPage");
                    throw null;
                }
                loginPage.setVisibility(View.GONE);
                View serverPage = activity.serverPage;
                if (serverPage == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("serverPage");
                    throw null;
                }
                serverPage.setVisibility(View.VISIBLE);
                activity.fetchServers(true);
                return Unit.INSTANCE;

            case 2:
                // No font file ships with the app, so the launcher uses the system typeface.
                return Typeface.DEFAULT;

            default:
                return activity.getSharedPreferences("nu_mobile", Context.MODE_PRIVATE);
        }
    }
}
