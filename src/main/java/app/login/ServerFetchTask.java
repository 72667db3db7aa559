package app.login;

import com.solrovo.mobile.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Servers and announcements are loaded in separate try blocks, so a failure in one never discards
 * the other. Both are then posted to NewsUpdater on the main thread.
 */
public final class ServerFetchTask implements Runnable {
    public final MainActivity activity;
    public final boolean showResult;

    public ServerFetchTask(MainActivity activity, boolean showResult) {
        this.activity = activity;
        this.showResult = showResult;
    }

    @Override
    public final void run() {
        ArrayList servers;
        try {
            JSONObject json = UpdateInstaller.fetchJson("/api/servers.php");
            JSONArray arr = json.getJSONArray("servers");
            ArrayList mapped = new ArrayList(arr.length());
            for (int index = 0; index < arr.length(); index++) {
                // getJSONObject throws on a non-object entry. That abandons the whole parsed list,
                // and the catch falls back to the built-in servers.
                JSONObject serverJson = arr.getJSONObject(index);
                // Missing fields take defaults: id and ports become 0, text becomes "", online -1,
                // maxPlayers 100, status "online", canLogin true.
                int id = serverJson.optInt("id");
                String optString = serverJson.optString("code");
                Intrinsics.checkNotNullExpressionValue(optString, "optString(...)");
                String optString2 = serverJson.optString("name");
                Intrinsics.checkNotNullExpressionValue(optString2, "optString(...)");
                String optString3 = serverJson.optString("host");
                Intrinsics.checkNotNullExpressionValue(optString3, "optString(...)");
                ServerInfo parsed = new ServerInfo(
                        id,
                        optString,
                        optString2,
                        optString3,
                        serverJson.optInt("loginPort"),
                        serverJson.optInt("gamePort"),
                        serverJson.optInt("online", -1),
                        serverJson.optInt("maxPlayers", 100),
                        serverJson.optString("status", "online"),
                        serverJson.optBoolean("canLogin", true),
                        serverJson.optString("maintenanceMessage"));
                mapped.add(parsed);
            }
            servers = new ArrayList<>();
            for (Object item : (List) mapped) {
                Object element = item;
                ServerInfo it = (ServerInfo) element;
                // Entries with a non-positive id or port, or an empty host, are dropped. These are
                // exactly the values that missing fields produce.
                if (it.id > 0 && it.host.length() > 0 && it.loginPort > 0 && it.gamePort > 0) {
                    servers.add(element);
                }
            }
            // fall back to the built-in list when nothing usable came back
            if (servers.isEmpty()) {
                servers = UpdateInstaller.buildServerList();
            }
        } catch (Exception e) {
            // Network or parse errors use the same built-in list as an empty response.
            servers = UpdateInstaller.buildServerList();
        }
        List news;
        try {
            JSONObject json2 = UpdateInstaller.fetchJson("/office/api/launcher_announcements.php");
            JSONArray arr2 = json2.getJSONArray("announcements");
            ArrayList mapped2 = new ArrayList(arr2.length());
            // news points at mapped2 before the loop. A throw partway through is still replaced in
            // the catch, so partial announcements are never shown.
            news = mapped2;
            for (int index = 0; index < arr2.length(); index++) {
                JSONObject newsJson = arr2.getJSONObject(index);
                String optString4 = newsJson.optString("title");
                Intrinsics.checkNotNullExpressionValue(optString4, "optString(...)");
                String optString5 = newsJson.optString("body");
                Intrinsics.checkNotNullExpressionValue(optString5, "optString(...)");
                // level defaults to "info" when absent; the other missing text fields become "".
                String optString6 = newsJson.optString("level", "info");
                Intrinsics.checkNotNullExpressionValue(optString6, "optString(...)");
                String optString7 = newsJson.optString("timeText");
                Intrinsics.checkNotNullExpressionValue(optString7, "optString(...)");
                Announcement parsedNews = new Announcement(optString4, optString5, optString6, optString7);
                mapped2.add(parsedNews);
            }
        } catch (Exception e2) {
            news = CollectionsKt.emptyList();
        }
        MainActivity activity = this.activity;
        activity.mainHandler.post(new NewsUpdater(activity, servers, news, this.showResult));
    }
}
