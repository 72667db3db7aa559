package app.login;

import android.app.AlertDialog;

import app.UpdateInfo;

import com.solrovo.mobile.MainActivity;

import kotlin.jvm.internal.Ref;

/**
 * Posted to the main thread when a download throws. It closes the progress dialog first, then
 * either reports the error or offers the update again, depending on whether cancelFlag is set.
 */
public final class DownloadResultTask implements Runnable {
    public final AlertDialog dialog;
    public final Ref.ObjectRef cancelFlag;
    public final MainActivity activity;
    public final UpdateInfo info;
    public final Exception error;

    public DownloadResultTask(AlertDialog dialog, Ref.ObjectRef cancelFlag, MainActivity activity, UpdateInfo info, Exception error) {
        this.dialog = dialog;
        this.cancelFlag = cancelFlag;
        this.activity = activity;
        this.info = info;
        this.error = error;
    }

    @Override
    public final void run() {
        dialog.dismiss();
        boolean cancelled = Boolean.TRUE.equals(cancelFlag.element);
        MainActivity activity = this.activity;
        UpdateInfo info = this.info;
        if (!cancelled) {
            // Exception messages can be null, so a fixed fallback text is shown instead.
            String message = this.error.getMessage();
            activity.showUpdateError(info, message != null ? message : "ดาวน์โหลดไม่สำเร็จ");
        } else if (info.isUpdatable()) {
            // a cancelled download offers the update dialog again
            activity.showUpdateDialog(info, true, new Attempts(2));
        }
    }
}
