package app.guard;

import android.view.View;
import android.widget.TextView;

import com.solrovo.mobile.MainActivity;

import checks.KotlinChecks;

import java.util.Iterator;

public final class MainClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainClickListener(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        // Action 0 opens the login page, 1 plays, and 2 logs in. Any other value refreshes servers
        // with true.
        switch (this.action) {
            case 0:
                mainActivity.showLoginPage();
                break;
            case 1:
                // Play does nothing at all while blockInfo is set.
                if (mainActivity.blockInfo == null) {
                    // Takes the first server whose id matches the current selection.
                    Iterator it = ((Iterable) mainActivity.serverData).iterator();
                    Object found = null;
                    while (it.hasNext()) {
                        Object next = it.next();
                        if (((Server) next).serverId == mainActivity.selectedServerId) {
                            found = next;
                            break;
                        }
                    }
                    Server server = (Server) found;
                    if (server == null) {
                        TextView textView = mainActivity.playStatus;
                        if (textView != null) {
                            // No server matches the selection, so the status line asks the user to
                            // pick one.
                            textView.setText("เลือกเซิร์ฟเวอร์ก่อน");
                        } else {
                            KotlinChecks.throwUninitializedPropertyAccessException("playStatus");
                            throw null;
                        }
                    } else if (!server.canLogin) {
                        TextView textView2 = mainActivity.playStatus;
                        if (textView2 == null) {
                            KotlinChecks.throwUninitializedPropertyAccessException("playStatus");
                            throw null;
                        }
                        String str = server.message;
                        // An empty server message is replaced by the server's status label plus a
                        // fixed suffix.
                        if (str.length() == 0) {
                            str = MainActivity.statusLabelFor(server).label + " เข้าไม่ได้ตอนนี้";
                        }
                        textView2.setText(str);
                    } else if (!mainActivity.busy) {
                        mainActivity.busy = true;
                        String str2 = mainActivity.savedPass;
                        PlayClickTask playClickTask = new PlayClickTask(mainActivity, server);
                        // The task runs on the executor, not on the click thread.
                        mainActivity.executor.execute(new LoginTask(mainActivity, playClickTask, str2));
                    }
                }
                break;
            case 2:
                int i = MainActivity.colorRed;
                mainActivity.attemptLogin();
                break;
            default:
                int i2 = MainActivity.colorRed;
                mainActivity.fetchServers(true);
                break;
        }
    }
}
