package app.login;

import android.content.DialogInterface;

import com.solrovo.mobile.MainActivity;

import kotlin.jvm.internal.Ref;

/**
 * Action 3 sets the download's cancel flag, which DownloadTask reads between reads.
 * Actions 0 and 1 both close the activity. Any other value only clears updateDialogShown and
 * leaves the activity open.
 */
public final class DialogAction implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final Ref.ObjectRef cancelled;

    public DialogAction(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
        this.cancelled = null;
    }

    public DialogAction(int action, Ref.ObjectRef cancelled) {
        this.action = action;
        this.activity = null;
        this.cancelled = cancelled;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        switch (action) {
            case 0:
                activity.finish();
                return;
            case 1:
                activity.finish();
                return;
            case 3:
                // DownloadTask reads this flag between reads.
                cancelled.element = true;
                return;
            default:
                activity.updateDialogShown = false;
                return;
        }
    }
}
