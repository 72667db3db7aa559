/*
 * Runs one of two jobs, fixed by which constructor built it. Mode 0 fetches version info from a
 * URL and posts a WorkerTask to the game's UI thread when the info comes back with enabled false.
 * Mode 1 calls securityStop with the reason and a fixed Thai message.
 */
package app.guard;

import com.solrovo.mobile.GameActivity;

public final class UpdateCheckRunnable implements Runnable {
    public final GameActivity activity;
    public final String text;
    public final int mode;

    /**
     * Both constructors take a String and an activity, so only argument order picks the mode;
     * (text, activity) gives mode 0.
     */
    public UpdateCheckRunnable(String text, GameActivity activity) {
        this.mode = 0;
        this.text = text;
        this.activity = activity;
    }

    public UpdateCheckRunnable(GameActivity activity, String text) {
        this.mode = 1;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                String url = this.text;
                GameActivity game = this.activity;
                int i = GameActivity.INITIAL_STATE;
                UpdateInfo info = UpdaterKt.fetchVersionInfo(url);
                // A null result posts nothing.
                if (info != null && !info.enabled) {
                    game.runOnUiThread(new WorkerTask(game, info, 1));
                }
                return;
            }
            default: {
                String reason = this.text;
                GameActivity game = this.activity;
                int i = GameActivity.INITIAL_STATE;
                game.securityStop(reason, "หยุดเกมเพื่อความปลอดภัย");
                return;
            }
        }
    }
}
