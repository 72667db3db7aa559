package app.login;

import com.solrovo.mobile.MainActivity;

/**
 * Runs off the main thread and makes the login call there. The outcome is posted to the main
 * handler, so LoginTask2 runs on the main thread.
 */
public final class LoginTask implements Runnable {
    public final String user;
    public final String password;
    public final int serverId;
    public final MainActivity activity;

    public LoginTask(String user, String password, int serverId, MainActivity activity) {
        this.user = user;
        this.password = password;
        this.serverId = serverId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        String user = this.user;
        String password = this.password;
        int serverId = this.serverId;
        LoginResult res;
        try {
            res = UpdateInstaller.login(user, password, serverId);
        } catch (Exception e) {
            String message = e.getMessage();
            if (message == null) {
                message = e.getClass().getSimpleName();
            }
            res = new LoginResult(false, null, null, null, null, "ต่อเซิร์ฟเวอร์ไม่ได้: ".concat(message), 30);
        }
        MainActivity activity = this.activity;
        activity.mainHandler.post(new LoginTask2(activity, res, password, user));
    }
}
