/*
 * Refreshes the server list every ten seconds while the server page is shown. Each run reposts
 * itself through mainHandler, so a single post keeps it repeating; a hidden page skips the fetch
 * but still reschedules.
 */
package app.login;

import android.view.View;

import com.solrovo.mobile.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class RefreshRunnable implements Runnable {
    public final MainActivity activity;

    public RefreshRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        View view = activity.serverPage;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("serverPage");
            throw null;
        }
        if (view.getVisibility() == View.VISIBLE) {
            activity.fetchServers(false);
        }
        activity.mainHandler.postDelayed(this, 10000L);
    }
}
