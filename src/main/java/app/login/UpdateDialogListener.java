/*
 * Routes a dialog button click to one MainActivity action, chosen by an action code fixed at
 * construction. The meaning of target depends on that code: codes 0 to 5 cast it to UpdateInfo,
 * and any other code invokes it as a no-argument callback. The clicked button index is ignored.
 */
package app.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.UpdateInfo;

import com.solrovo.mobile.MainActivity;

import kotlin.jvm.functions.Function0;

public final class UpdateDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object target;
    public final MainActivity activity;

    /**
     * Fixes action 3, so a click finishes the activity only when the info reports isUpdatable.
     */
    public UpdateDialogListener(UpdateInfo info, MainActivity activity) {
        this.action = 3;
        this.target = info;
        this.activity = activity;
    }

    /**
     * The caller must pair the code with a matching target type, or the cast in onClick throws
     * ClassCastException.
     */
    public UpdateDialogListener(MainActivity activity, Object target, int action) {
        this.action = action;
        this.activity = activity;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        switch (this.action) {
            case 0:
                activity.updateDialogShown = false;
                activity.startDownload((UpdateInfo) target);
                return;

            case 1:
                activity.startDownload((UpdateInfo) target);
                return;

            case 2:
                activity.openUrl((UpdateInfo) target);
                return;

            case 3:
                if (((UpdateInfo) target).isUpdatable()) activity.finish();
                return;

            case 4:
                try {
                    // Opens the system screen for this package's unknown-source install
                    // permission; if starting it throws, openUrl is used instead.
                    activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName())));
                } catch (Exception e) { activity.openUrl((UpdateInfo) target); }
                return;

            case 5:
                activity.pendingUpdate = null;
                activity.openUrl((UpdateInfo) target);
                return;

            // Any unlisted code, such as 6 or -1, clears updateDialogShown before running the
            // callback.
            default:
                activity.updateDialogShown = false;
                ((Function0) target).invoke();
                return;
        }
    }
}
