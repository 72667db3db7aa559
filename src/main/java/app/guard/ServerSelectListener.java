package app.guard;

import android.view.View;

import com.solrovo.mobile.MainActivity;

public final class ServerSelectListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Server server;

    public ServerSelectListener(MainActivity activity, Server server) {
        this.activity = activity;
        this.server = server;
    }

    /**
     * Stores the tapped server's id as the selection, then redraws the list so it reflects the new
     * choice.
     */
    @Override
    public final void onClick(View view) {
        int init = MainActivity.classInit;
        int serverId = this.server.serverId;
        MainActivity activity = this.activity;
        activity.selectedServerId = serverId;
        activity.renderServerList();
    }
}
