/*
 * Downloads an update through UpdateInstaller and posts the outcome to the activity's main
 * handler. The download reports progress through a ProgressUpdater bound to the dialog's bar and
 * label. On success the dialog and the downloaded file go to LoginTask2. On any exception the
 * dialog, the cancel flag and the error go to DownloadResultTask.
 */
package app.login;

import android.app.AlertDialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.UpdateInfo;

import com.solrovo.mobile.MainActivity;

import java.io.File;

import kotlin.jvm.internal.Ref;

public final class DownloadTask implements Runnable {
    public final MainActivity activity;
    public final UpdateInfo info;
    public final ProgressBar progressBar;
    public final TextView statusLabel;
    /**
     * Mutable holder shared with whoever can cancel; DownloadResultTask treats its element as
     * cancelled only when it equals Boolean.TRUE.
     */
    public final Ref.ObjectRef cancelFlag;
    public final AlertDialog dialog;

    public DownloadTask(MainActivity activity, UpdateInfo info, ProgressBar progressBar, TextView statusLabel, Ref.ObjectRef cancelFlag, AlertDialog dialog) {
        this.activity = activity;
        this.info = info;
        this.progressBar = progressBar;
        this.statusLabel = statusLabel;
        this.cancelFlag = cancelFlag;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        try {
            // The same cancel flag goes to SessionCallback here, which the download reads, and to
            // DownloadResultTask on failure, where it decides how the failure is reported.
            File downloaded = UpdateInstaller.downloadUpdate(activity, info, new ProgressUpdater(activity, progressBar, statusLabel), new SessionCallback(cancelFlag));
            LoginTask2 finish = new LoginTask2(dialog, activity, downloaded, info, 1);
            activity.mainHandler.post(finish);
        } catch (Exception e) {
            DownloadResultTask failure = new DownloadResultTask(dialog, cancelFlag, activity, info, e);
            activity.mainHandler.post(failure);
        }
    }
}
