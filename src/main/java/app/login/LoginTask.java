package app.login;

import com.solrovo.mobile.MainActivity;

/**
 * Runs off the main thread and makes the login call there. The outcome is posted to the main
 * handler, so ServerResultTask runs on the main thread.
 */
public final class LoginTask implements Runnable {
    public final String host;
    public final String key;
    public final int port;
    public final MainActivity activity;

    public LoginTask(String host, String key, int port, MainActivity activity) {
        this.host = host;
        this.key = key;
        this.port = port;
        this.activity = activity;
    }

    @Override
    public final void run() {
        String host = this.host;
        String key = this.key;
        int port = this.port;
        LoginResult res;
        try {
            res = UpdateInstaller.login(host, key, port);
        } catch (Exception e) {
            String message = e.getMessage();
            if (message == null) {
                message = e.getClass().getSimpleName();
            }
            res = new LoginResult(false, null, null, null, null, "ต่อเซิร์ฟเวอร์ไม่ได้: ".concat(message), 30);
        }
        MainActivity activity = this.activity;
        activity.mainHandler.post(new LoginTask2(activity, res, key, host));
    }
}
