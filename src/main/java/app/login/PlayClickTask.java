/*
 * Handles the play action for one server as a Kotlin Function0. It disables the play button, shows
 * the spinner and clears the status text. It then hands a DeferredTask for that server to the
 * activity's worker and returns Unit.
 */
package app.login;

import android.view.View;
import android.widget.TextView;

import com.solrovo.mobile.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class PlayClickTask implements Function0 {
    public final MainActivity activity;
    public final ServerInfo server;

    public PlayClickTask(MainActivity activity, ServerInfo server) {
        this.activity = activity;
        this.server = server;
    }

    @Override
    public final Object invoke() {
        MainActivity activity = this.activity;
        View playButton = activity.playBtn;
        // Each view is a late-initialized activity property. Reading it before it is set throws an
        // exception naming the property, so the throw null after it is never reached.
        if (playButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("playBtn");
            throw null;
        }
        // The button stays disabled until other code re-enables it, so further taps cannot queue
        // another DeferredTask for this server.
        playButton.setEnabled(false);
        View spinner = activity.playSpin;
        if (spinner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("playSpin");
            throw null;
        }
        spinner.setVisibility(View.VISIBLE);
        TextView playStatus = activity.playStatus;
        if (playStatus == null) {
            Intrinsics.throwUninitializedPropertyAccessException("playStatus");
            throw null;
        }
        playStatus.setText("");
        DeferredTask worker = new DeferredTask(activity, this.server, 4);
        activity.worker.execute(worker);
        return Unit.INSTANCE;
    }
}
