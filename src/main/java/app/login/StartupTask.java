/*
 * Runs the background and UI steps of the play flow, chosen by kind. Kind 0 looks up update
 * information for the user and posts a LoginTask2 to the main handler, carrying the continuation
 * it was given. Kind 1 takes a finished LoginResult: it restores the play button and spinner and
 * shows the error on failure. On success it saves the server choice and launches GameActivity with
 * the server, an address allow list and the login fields as intent extras.
 */
package app.login;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.solrovo.mobile.GameActivity;
import com.solrovo.mobile.MainActivity;

import app.UpdateInfo;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;

public final class StartupTask implements Runnable {
    /**
     * Kind 0 comes from the Function0 constructor, kind 1 from the LoginResult constructor.
     */
    public final int kind;
    public final MainActivity activity;
    /**
     * input holds the user name for kind 0 and the LoginResult for kind 1; extra holds the
     * Function0 or the ServerInfo, and run casts them according to kind.
     */
    public final Object input;
    public final Object extra;

    public StartupTask(MainActivity mainActivity, Function0 proceed, String user) {
        this.kind = 0;
        this.input = user;
        this.activity = mainActivity;
        this.extra = proceed;
    }

    public StartupTask(MainActivity mainActivity, LoginResult loginResult, ServerInfo server) {
        this.kind = 1;
        this.activity = mainActivity;
        this.input = loginResult;
        this.extra = server;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                String user = (String) input;
                // The lookup runs on whatever thread runs this task; ClickListener and
                // RetryListener both submit it to the activity's worker executor.
                UpdateInfo info = UpdateInstaller.find(user);
                MainActivity mainActivity = this.activity;
                // The result goes back through mainHandler, so LoginTask2 runs on the handler's
                // looper thread.
                mainActivity.mainHandler.post(new LoginTask2(mainActivity, info, (Function0) extra, user, 2));
                break;
            default:
                MainActivity activity = this.activity;
                View playButton = activity.playBtn;
                if (playButton == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playBtn");
                    throw null;
                }
                // The button and spinner are restored before success is checked, so both outcomes
                // leave the play control usable again.
                playButton.setEnabled(true);
                View spinner = activity.playSpin;
                if (spinner == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playSpin");
                    throw null;
                }
                // View.GONE takes the spinner out of the layout.
                spinner.setVisibility(View.GONE);
                LoginResult loginResult = (LoginResult) input;
                if (!loginResult.success) {
                    TextView playStatus = activity.playStatus;
                    if (playStatus != null) {
                        playStatus.setText(loginResult.error);
                        break;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("playStatus");
                        throw null;
                    }
                } else {
                    // Stores the chosen server id under the key "server"; apply writes the
                    // preferences asynchronously.
                    activity.getPrefs().edit().putInt("server", ((ServerInfo) extra).id).apply();
                    // Every known server's login and game address, joined with commas
                    ArrayList list = new ArrayList();
                    Iterator it = activity.serverItems.iterator();
                    while (it.hasNext()) {
                        ServerInfo entry = (ServerInfo) it.next();
                        list.addAll(CollectionsKt.listOf(new String[]{entry.host + ":" + entry.loginPort, entry.host + ":" + entry.gamePort}));
                    }
                    StringBuilder builder = new StringBuilder();
                    int count = 0;
                    for (Object item : list) {
                        // A comma goes before every item except the first.
                        if (++count > 1) {
                            builder.append(",");
                        }
                        // Every item is a String built by concatenation, so this branch is the one
                        // taken.
                        if (item == null || item instanceof CharSequence) {
                            builder.append((CharSequence) item);
                        } else if (item instanceof Character) {
                            builder.append(((Character) item).charValue());
                        } else {
                            builder.append(String.valueOf(item));
                        }
                    }
                    String allow = builder.toString();
                    Intrinsics.checkNotNullExpressionValue(allow, "toString(...)");
                    // The receiving screen gets the selected server's id, host and both ports, the
                    // allow list, and the signed login fields.
                    Intent intent = new Intent(activity, GameActivity.class);
                    ServerInfo server = (ServerInfo) extra;
                    intent.putExtra("serverId", server.id);
                    intent.putExtra("serverHost", server.host);
                    intent.putExtra("loginPort", server.loginPort);
                    intent.putExtra("gamePort", server.gamePort);
                    intent.putExtra("allow", allow);
                    intent.putExtra("userId", loginResult.userId);
                    String userName = loginResult.userName;
                    // An empty userName is replaced by accountName.
                    intent.putExtra("userName", userName.length() == 0 ? activity.accountName : userName);
                    intent.putExtra("sign", loginResult.sign);
                    intent.putExtra("time", loginResult.time);
                    // The launcher activity stays open; starting the game screen does not finish
                    // it.
                    activity.startActivity(intent);
                    break;
                }
        }
    }
}
