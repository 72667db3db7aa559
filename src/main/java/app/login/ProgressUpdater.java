package app.login;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrovo.mobile.MainActivity;

import kotlin.Unit;

public final class ProgressUpdater {
    public final MainActivity activity;
    public final ProgressBar progressBar;
    public final TextView statusText;

    public ProgressUpdater(MainActivity mainActivity, ProgressBar progressBar, TextView statusText) {
        this.activity = mainActivity;
        this.progressBar = progressBar;
        this.statusText = statusText;
    }

    /**
     * Both arguments must be Long or the cast throws. total is handed to DownloadProgressTask
     * first, then done.
     */
    public final Object onProgress(Object done, Number total) {
        // The view update is posted to the main handler rather than run on the calling thread.
        this.activity.mainHandler.post(new DownloadProgressTask(((Long) total).longValue(), this.progressBar, ((Long) done).longValue(), this.statusText));
        return Unit.INSTANCE;
    }
}
