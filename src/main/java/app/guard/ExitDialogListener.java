package app.guard;

import android.content.DialogInterface;

import com.solrovo.mobile.MainActivity;

/**
 * Actions 0 and 1 both close the activity. Any other value only clears updateDialogShown and
 * leaves the activity open.
 */
public final class ExitDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public ExitDialogListener(MainActivity activity, int i) {
        action = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        MainActivity activity = this.activity;
        switch (action) {
            case 0:
                int init = MainActivity.classInit;
                activity.finish();
                return;
            case 1:
                int init2 = MainActivity.classInit;
                activity.finish();
                return;
            default:
                activity.updateDialogShown = false;
                return;
        }
    }
}
