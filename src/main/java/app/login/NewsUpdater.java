/*
 * Applies a new server list and announcement list to the activity's screen. It does nothing once
 * the activity is finishing. It stores the servers on the activity, settles which server is
 * selected, re-renders the server list, rebuilds the news box from the announcements, and clears
 * the play status text when asked. All of this is view work, so it must run on the main thread.
 */
package app.login;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrovo.mobile.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class NewsUpdater implements Runnable {
    public final MainActivity activity;
    public final boolean clearStatus;
    /**
     * Held as Object but always a List from the constructor; run casts it back each time it is
     * read.
     */
    public final Object news;
    public final ArrayList servers;

    public NewsUpdater(MainActivity mainActivity, ArrayList servers, List news, boolean clearStatus) {
        this.activity = mainActivity;
        this.servers = servers;
        this.news = news;
        this.clearStatus = clearStatus;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        if (mainActivity.isFinishing()) {
            return;
        }
        ArrayList servers = this.servers;
        // Assigned first, so the saved-server search below iterates the new list rather than the
        // old one.
        mainActivity.serverItems = servers;
        // Keep the current selection while it is still listed; otherwise use the saved server or the first one
        boolean hasSelected = false;
        if (!servers.isEmpty()) {
            Iterator selectedIt = servers.iterator();
            while (selectedIt.hasNext()) {
                if (((ServerInfo) selectedIt.next()).id == mainActivity.selectedServerId) {
                    hasSelected = true;
                    break;
                }
            }
        }
        // Fallback chain when the current selection is gone. With server ids [3, 5] and selected
        // 7: a saved id of 5 selects 5, a saved id of 9 selects 3, and an empty list selects 0.
        if (!hasSelected) {
            int savedServerId = mainActivity.getPrefs().getInt("server", 0);
            Iterator it = mainActivity.serverItems.iterator();
            Object found = null;
            while (it.hasNext()) {
                Object next = it.next();
                if (((ServerInfo) next).id == savedServerId) {
                    found = next;
                    break;
                }
            }
            ServerInfo server = (ServerInfo) found;
            if (server == null) {
                server = (ServerInfo) (servers.isEmpty() ? null : servers.get(0));
            }
            mainActivity.selectedServerId = server != null ? server.id : 0;
        }
        // Runs after selectedServerId is settled, so the rendered list shows the chosen server.
        mainActivity.renderServers();
        ViewGroup newsBox = mainActivity.newsBox;
        if (newsBox == null) {
            // Throws when newsBox has not been created yet; the same applies to playStatus below.
            Intrinsics.throwUninitializedPropertyAccessException("newsBox");
            throw null;
        }
        // Cleared first, so repeated runs replace the entries instead of appending duplicates.
        newsBox.removeAllViews();
        if (((List) this.news).isEmpty()) {
            // An empty list gets one muted placeholder label instead of entries.
            newsBox.addView(mainActivity.createLabel("ยังไม่มีประกาศ", 12.0f, MainActivity.Companion.getC_MUTED()));
        } else {
            for (Object item : (List) this.news) {
                Announcement announcement = (Announcement) item;
                String level = announcement.level;
                int titleColor;
                // Levels match exactly and case-sensitively. "danger" and "urgent" get a red
                // title, "update" gets gold, and any other value, including unknown ones, gets the
                // normal text color.
                if (level.equals("danger") || level.equals("urgent")) {
                    titleColor = Color.parseColor("#FF8A80");
                } else if (level.equals("update")) {
                    titleColor = MainActivity.Companion.getC_GOLD_HI();
                } else {
                    titleColor = MainActivity.Companion.getC_TEXT();
                }
                newsBox.addView(mainActivity.createTextView(announcement.title, 14.0f, titleColor, true));
                String body = announcement.body;
                // Body and time lines are added only when non-empty. The time line's bottom
                // padding of 8 dp separates one entry from the next.
                if (body.length() > 0) {
                    newsBox.addView(mainActivity.createLabel(body, 12.0f, Color.parseColor("#F0D0C8")));
                }
                String timeText = announcement.timeText;
                if (timeText.length() > 0) {
                    TextView timeLabel = mainActivity.createLabel(timeText, 10.5f, Color.parseColor("#9C6B63"));
                    timeLabel.setPadding(0, 0, 0, mainActivity.dp(8));
                    newsBox.addView(timeLabel);
                }
            }
        }
        // With clearStatus false, any existing play status text is left as it is.
        if (this.clearStatus) {
            TextView playStatus = mainActivity.playStatus;
            if (playStatus != null) {
                playStatus.setText("");
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("playStatus");
                throw null;
            }
        }
    }
}
