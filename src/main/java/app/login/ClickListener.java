/*
 * Handles the launcher's buttons, and the action code given at construction picks the work. The
 * play path looks up the selected server in the activity's serverItems and reports a missing or
 * offline server in playStatus. Otherwise it sets the activity's loading flag and hands a
 * StartupTask to the activity's worker executor, passing a PlayClickTask along as the step to
 * continue with after the version lookup.
 */
package app.login;

import android.view.View;
import android.widget.TextView;

import com.solrovo.mobile.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;

public final class ClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public ClickListener(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        // Action 0 opens the login page, 2 plays, and 1 logs in. Any other value refreshes servers
        // with true.
        switch (this.action) {
            case 0:
                mainActivity.showLoginPage();
                break;
            case 2:
                // Play does nothing at all while startupError is set.
                if (mainActivity.startupError == null) {
                    // Linear search for the first entry whose id equals selectedServerId; found
                    // stays null when nothing is selected or the selected id is no longer in the
                    // list.
                    Iterator it = mainActivity.serverItems.iterator();
                    Object found = null;
                    while (it.hasNext()) {
                        Object next = it.next();
                        if (((ServerInfo) next).id == mainActivity.selectedServerId) {
                            found = next;
                            break;
                        }
                    }
                    ServerInfo server = (ServerInfo) found;
                    if (server == null) {
                        TextView playStatus = mainActivity.playStatus;
                        if (playStatus != null) {
                            playStatus.setText("เลือกเซิร์ฟเวอร์ก่อน");
                        } else {
                            // playStatus is a late-initialized property, so reaching it before it
                            // has been assigned throws instead of silently skipping the message.
                            Intrinsics.throwUninitializedPropertyAccessException("playStatus");
                            throw null;
                        }
                    } else if (!server.online) {
                        TextView playStatus = mainActivity.playStatus;
                        if (playStatus == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("playStatus");
                            throw null;
                        }
                        String message = server.notice;
                        // An empty notice falls back to the first value that getServerStatus
                        // returns for this server, followed by a fixed suffix.
                        if (message.length() == 0) {
                            message = mainActivity.getServerStatus(server).getFirst() + " เข้าไม่ได้ตอนนี้";
                        }
                        playStatus.setText(message);
                    } else if (!mainActivity.loading) {
                        mainActivity.loading = true;
                        String user = mainActivity.accountName;
                        PlayClickTask playClickTask = new PlayClickTask(mainActivity, server);
                        mainActivity.worker.execute(new StartupTask(mainActivity, playClickTask, user));
                    }
                }
                break;
            case 1:
                mainActivity.login();
                break;
            default:
                mainActivity.fetchServers(true);
                break;
        }
    }
}
