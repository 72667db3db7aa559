package app.login;

import android.app.AlertDialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.UpdateInfo;

import com.solrovo.mobile.MainActivity;

import java.io.File;

import kotlin.jvm.internal.Ref;

/**
 * Downloads an update in the background and reports progress through ProgressUpdater. Success and
 * failure are both posted to the main handler, so the dialog is only touched on the main thread.
 */
public final class DownloadTask implements Runnable {
    public final MainActivity activity;
    public final UpdateInfo info;
    public final ProgressBar progressBar;
    public final TextView statusLabel;
    public final Ref.ObjectRef result;
    public final AlertDialog dialog;

    public DownloadTask(MainActivity activity, UpdateInfo info, ProgressBar progressBar, TextView statusLabel, Ref.ObjectRef result, AlertDialog dialog) {
        this.activity = activity;
        this.info = info;
        this.progressBar = progressBar;
        this.statusLabel = statusLabel;
        this.result = result;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        UpdateInfo info = this.info;
        ProgressBar progressBar = this.progressBar;
        TextView statusLabel = this.statusLabel;
        Ref.ObjectRef result = this.result;
        AlertDialog dialog = this.dialog;
        try {
            // The same result object goes to ReasonDisplayer here and to DownloadResultTask on
            // failure. Whatever the download sets in it decides how a failure is reported.
            File downloaded = UpdateInstaller.downloadUpdate(activity, info, new ProgressUpdater(activity, progressBar, statusLabel), new SessionCallback(result));
            LoginTask2 finish = new LoginTask2(dialog, activity, downloaded, info, 1);
            activity.mainHandler.post(finish);
        } catch (Exception e) {
            DownloadResultTask failure = new DownloadResultTask(dialog, result, activity, info, e);
            activity.mainHandler.post(failure);
        }
    }
}
