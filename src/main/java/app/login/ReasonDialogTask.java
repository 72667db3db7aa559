/*
 * Runnable that either opens a security stop dialog with the given text or looks up update info
 * for it. The constructor's argument order alone picks the mode.
 */
package app.login;

import app.UpdateInfo;

import com.solrovo.mobile.GameActivity;

public final class ReasonDialogTask implements Runnable {
    public final int mode;
    public final GameActivity activity;
    public final String message;

    /**
     * (activity, message) gives mode 1, which shows the stop dialog directly on whatever thread
     * runs this task.
     */
    public ReasonDialogTask(GameActivity gameActivity, String message) {
        this.mode = 1;
        this.activity = gameActivity;
        this.message = message;
    }

    /**
     * (message, activity) gives mode 0, which uses message as the lookup key passed to
     * UpdateInstaller.find.
     */
    public ReasonDialogTask(String message, GameActivity gameActivity) {
        this.mode = 0;
        this.message = message;
        this.activity = gameActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String message = this.message;
        GameActivity gameActivity = this.activity;
        switch (this.mode) {
            case 0: {
                UpdateInfo info = UpdateInstaller.find(message);
                // Only info that exists and has enabled false leads to a notice. The notice is
                // posted to the UI thread as a DeferredTask of kind 1.
                if (info != null && !info.enabled) {
                    gameActivity.runOnUiThread(new DeferredTask(gameActivity, info, 1));
                }
                return;
            }
            default: {
                gameActivity.showSecurityStop(message, "หยุดเกมเพื่อความปลอดภัย");
                return;
            }
        }
    }
}
