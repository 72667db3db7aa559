package app.login;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrovo.mobile.MainActivity;

import kotlin.Unit;

public final class ProgressUpdater {
    public final MainActivity activity;
    public final ProgressBar progressBar;
    public final TextView statusText;

    public ProgressUpdater(MainActivity mainActivity, ProgressBar progressBar, TextView textView) {
        this.activity = mainActivity;
        this.progressBar = progressBar;
        this.statusText = textView;
    }

    /**
     * Both arguments must be Long or the cast throws. number is handed to ProgressUpdate first,
     * then obj.
     */
    public final Object onProgress(Object obj, Number number) {
        // The view update is posted to the main handler rather than run on the calling thread.
        this.activity.mainHandler.post(new DownloadProgressTask(((Long) number).longValue(), this.progressBar, ((Long) obj).longValue(), this.statusText));
        return Unit.INSTANCE;
    }
}
