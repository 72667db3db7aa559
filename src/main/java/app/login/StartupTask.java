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
     * Kind 0 comes from the DialogHost constructor, kind 1 from the LoginResult constructor.
     */
    public final int kind;
    public final MainActivity activity;
    public final Object input;
    public final Object extra;

    public StartupTask(MainActivity mainActivity, Function0 dialogHost, String str) {
        this.kind = 0;
        this.input = str;
        this.activity = mainActivity;
        this.extra = dialogHost;
    }

    public StartupTask(MainActivity mainActivity, LoginResult loginResult, ServerInfo server) {
        this.kind = 1;
        this.activity = mainActivity;
        this.input = loginResult;
        this.extra = server;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Object obj = this.extra;
        Object obj2 = this.input;
        switch (this.kind) {
            case 0:
                String str = (String) obj2;
                // This fetch blocks the running thread. The result reaches the UI only through the
                // main handler post.
                UpdateInfo updateInfoFetchVersionInfo = UpdateInstaller.find(str);
                MainActivity mainActivity = this.activity;
                mainActivity.mainHandler.post(new LoginTask2(mainActivity, updateInfoFetchVersionInfo, (Function0) obj, str, 2));
                break;
            default:
                MainActivity mainActivity2 = this.activity;
                View view = mainActivity2.playBtn;
                // The play button and spinner are restored before the result is checked, so they
                // reset on both failure and success.
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playBtn");
                    throw null;
                }
                view.setEnabled(true);
                View view2 = mainActivity2.playSpin;
                if (view2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playSpin");
                    throw null;
                }
                // 8 is View.GONE, so the spinner takes no layout space.
                view2.setVisibility(8);
                LoginResult loginResult = (LoginResult) obj2;
                if (!loginResult.success) {
                    TextView textView = mainActivity2.playStatus;
                    if (textView != null) {
                        textView.setText(loginResult.error);
                        break;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("playStatus");
                        throw null;
                    }
                } else {
                    // Saves the chosen server under "server", the key NewsUpdater reads when no
                    // selection is listed.
                    mainActivity2.getPrefs().edit().putInt("server", ((ServerInfo) obj).id).apply();
                    // Every known server's login and game address, joined with commas
                    ArrayList list = new ArrayList();
                    Iterator it = ((Iterable) mainActivity2.serverItems).iterator();
                    while (it.hasNext()) {
                        ServerInfo entry = (ServerInfo) it.next();
                        list.addAll(CollectionsKt.listOf(new String[]{entry.host + ":" + entry.loginPort, entry.host + ":" + entry.gamePort}));
                    }
                    StringBuilder builder = new StringBuilder();
                    int count = 0;
                    for (Object item : list) {
                        // A comma goes before every entry except the first, so there is never a
                        // leading or trailing comma.
                        if (++count > 1) {
                            builder.append(",");
                        }
                        if (item == null || item instanceof CharSequence) {
                            builder.append((CharSequence) item);
                        } else if (item instanceof Character) {
                            builder.append(((Character) item).charValue());
                        } else {
                            builder.append(String.valueOf(item));
                        }
                    }
                    String strJoinToString = builder.toString();
                    Intrinsics.checkNotNullExpressionValue(strJoinToString, "toString(...)");
                    Intent intent = new Intent(mainActivity2, (Class<?>) GameActivity.class);
                    ServerInfo server = (ServerInfo) obj;
                    intent.putExtra("serverId", server.id);
                    intent.putExtra("serverHost", server.host);
                    intent.putExtra("loginPort", server.loginPort);
                    intent.putExtra("gamePort", server.gamePort);
                    intent.putExtra("allow", strJoinToString);
                    intent.putExtra("userId", loginResult.userId);
                    String str2 = loginResult.userName;
                    // An empty userName is replaced by savedPass.
                    intent.putExtra("userName", str2.length() == 0 ? mainActivity2.sessionToken : str2);
                    intent.putExtra("sign", loginResult.sign);
                    intent.putExtra("time", loginResult.time);
                    mainActivity2.startActivity(intent);
                    break;
                }
        }
    }
}
