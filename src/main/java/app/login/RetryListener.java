package app.login;

import android.content.DialogInterface;

import com.solrovo.mobile.MainActivity;

import kotlin.jvm.functions.Function0;

/**
 * Clears updateDialogShown, then runs StartupTask's version check for the user on the executor
 * again. proceed is handed through unchanged for StartupTask to call.
 */
public final class RetryListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String user;
    public final Function0 proceed;

    public RetryListener(MainActivity activity, Function0 proceed, String user) {
        this.activity = activity;
        this.user = user;
        this.proceed = proceed;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        activity.updateDialogShown = false;
        Function0 proceed = this.proceed;
        StartupTask check = new StartupTask(activity, proceed, this.user);
        activity.worker.execute(check);
    }
}
