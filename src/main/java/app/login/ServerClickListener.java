/*
 * Tapping a server row stores that server's id as the activity's selectedServerId and redraws the
 * list; ClickListener's play action later looks up this id in serverItems.
 */
package app.login;

import android.view.View;

import com.solrovo.mobile.MainActivity;

public final class ServerClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final ServerInfo server;

    public ServerClickListener(MainActivity activity, ServerInfo server) {
        this.activity = activity;
        this.server = server;
    }

    @Override
    public final void onClick(View view) {
        int serverId = this.server.id;
        MainActivity activity = this.activity;
        activity.selectedServerId = serverId;
        activity.renderServers();
    }
}
