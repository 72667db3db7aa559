package app.login;

import android.content.DialogInterface;

import com.solrovo.mobile.MainActivity;

import kotlin.jvm.functions.Function0;

/**
 * Clears updateDialogShown, then runs LoginTask on the executor with the code. onSuccess is handed
 * through unchanged for LoginTask to call.
 */
public final class RetryListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String code;
    public final Function0 onSuccess;

    public RetryListener(MainActivity activity, Function0 onSuccess, String code) {
        this.activity = activity;
        this.code = code;
        this.onSuccess = onSuccess;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        MainActivity activity = this.activity;
        activity.updateDialogShown = false;
        Function0 onSuccess = this.onSuccess;
        StartupTask login = new StartupTask(activity, onSuccess, this.code);
        activity.worker.execute(login);
    }
}
