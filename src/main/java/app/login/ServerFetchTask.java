/*
 * Loads the server list and the launcher announcements from two JSON endpoints, then posts both to
 * the main handler in a NewsUpdater along with showResult. Each fetch has its own try block, so a
 * failure in one leaves the other untouched. Servers fall back to
 * UpdateInstaller.buildServerList(), and announcements fall back to an empty list.
 */
package app.login;

import com.solrovo.mobile.MainActivity;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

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
            JSONArray serverArray = json.getJSONArray("servers");
            ArrayList mapped = new ArrayList(serverArray.length());
            for (int index = 0; index < serverArray.length(); index++) {
                JSONObject serverJson = serverArray.getJSONObject(index);
                // optInt gives 0 for a missing id and optString gives an empty string for a
                // missing key, so incomplete entries still parse and are rejected by the filter
                // below.
                int id = serverJson.optInt("id");
                String code = serverJson.optString("code");
                Intrinsics.checkNotNullExpressionValue(code, "optString(...)");
                String name = serverJson.optString("name");
                Intrinsics.checkNotNullExpressionValue(name, "optString(...)");
                String host = serverJson.optString("host");
                Intrinsics.checkNotNullExpressionValue(host, "optString(...)");
                // Missing fields take these defaults: online -1, maxPlayers 100, status "online",
                // canLogin true and an empty maintenanceMessage.
                ServerInfo parsed = new ServerInfo(
                        id,
                        code,
                        name,
                        host,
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
                ServerInfo server = (ServerInfo) item;
                // An entry is kept only if id, loginPort and gamePort are positive and host is
                // non-empty. For example, an entry without gamePort parses with 0 and is dropped.
                if (server.id > 0 && server.host.length() > 0 && server.loginPort > 0 && server.gamePort > 0) {
                    servers.add(server);
                }
            }
            // fall back to the built-in list when nothing usable came back
            if (servers.isEmpty()) {
                servers = UpdateInstaller.buildServerList();
            }
        } catch (Exception e) {
            // A network error, a missing servers array or a non-object element also lands here,
            // and anything parsed before the throw is discarded.
            servers = UpdateInstaller.buildServerList();
        }
        List news;
        try {
            // This runs even when the server fetch failed, because the server list already has its
            // fallback.
            JSONObject newsJsonRoot = UpdateInstaller.fetchJson("/office/api/launcher_announcements.php");
            JSONArray newsArray = newsJsonRoot.getJSONArray("announcements");
            ArrayList mappedNews = new ArrayList(newsArray.length());
            // news points at mappedNews before the loop. A throw partway through is still replaced
            // in the catch, so partial announcements are never shown.
            news = mappedNews;
            for (int index = 0; index < newsArray.length(); index++) {
                JSONObject newsJson = newsArray.getJSONObject(index);
                String title = newsJson.optString("title");
                Intrinsics.checkNotNullExpressionValue(title, "optString(...)");
                String body = newsJson.optString("body");
                Intrinsics.checkNotNullExpressionValue(body, "optString(...)");
                // level defaults to "info" when absent, unlike the other text fields, which
                // default to empty.
                String level = newsJson.optString("level", "info");
                Intrinsics.checkNotNullExpressionValue(level, "optString(...)");
                String timeText = newsJson.optString("timeText");
                Intrinsics.checkNotNullExpressionValue(timeText, "optString(...)");
                Announcement parsedNews = new Announcement(title, body, level, timeText);
                mappedNews.add(parsedNews);
            }
        } catch (Exception e) {
            news = CollectionsKt.emptyList();
        }
        MainActivity activity = this.activity;
        // This single post is the only hand-off to the activity, so NewsUpdater always gets a
        // complete server list, parsed or built-in, and either every announcement or none.
        activity.mainHandler.post(new NewsUpdater(activity, servers, news, this.showResult));
    }
}
