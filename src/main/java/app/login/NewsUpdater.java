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
    public final Object news;
    public final ArrayList servers;

    public NewsUpdater(MainActivity mainActivity, ArrayList arrayList, List list, boolean clearStatus) {
        this.activity = mainActivity;
        this.servers = arrayList;
        this.news = list;
        this.clearStatus = clearStatus;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Nothing is shown or changed once the activity is finishing.
        MainActivity mainActivity = this.activity;
        if (mainActivity.isFinishing()) {
            return;
        }
        ArrayList servers = this.servers;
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
        // Fallback order is the server id saved under "server", then the first listed server. An
        // empty list gives selection 0.
        if (!hasSelected) {
            int i2 = mainActivity.getPrefs().getInt("server", 0);
            Iterator it = ((Iterable) mainActivity.serverItems).iterator();
            Object found = null;
            while (it.hasNext()) {
                Object next = it.next();
                if (((ServerInfo) next).id == i2) {
                    found = next;
                    break;
                }
            }
            ServerInfo server = (ServerInfo) found;
            if (server == null) {
                Object serverData = mainActivity.serverItems;
                // serverData is the list stored just above, so the null check cannot fail here.
                Intrinsics.checkNotNullParameter(serverData, "<this>");
                server = (ServerInfo) (((List) serverData).isEmpty() ? null : ((List) serverData).get(0));
            }
            mainActivity.selectedServerId = server != null ? server.id : 0;
        }
        // Rendered after the selection is settled, so the list reflects the final choice.
        mainActivity.renderServers();
        ViewGroup viewGroup = mainActivity.newsBox;
        if (viewGroup == null) {
            Intrinsics.throwUninitializedPropertyAccessException("newsBox");
            throw null;
        }
        // Cleared first so that repeated refreshes never stack duplicate announcements.
        viewGroup.removeAllViews();
        // With no news, a single placeholder line is shown instead.
        if (((List) this.news).isEmpty()) {
            ViewGroup viewGroup2 = mainActivity.newsBox;
            if (viewGroup2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("newsBox");
                throw null;
            }
            viewGroup2.addView(mainActivity.createLabel("ยังไม่มีประกาศ", 12.0f, MainActivity.Companion.getC_MUTED()));
        } else {
            for (Object item : (List) this.news) {
                Announcement announcement = (Announcement) item;
                String level = announcement.level;
                int i3;
                // Level matching is exact and case-sensitive. Levels that are not listed get the
                // light color.
                if (level.equals("danger") || level.equals("urgent")) {
                    i3 = Color.parseColor("#FF8A80");
                } else if (level.equals("update")) {
                    i3 = MainActivity.Companion.getC_GOLD_HI();
                } else {
                    i3 = MainActivity.Companion.getC_TEXT();
                }
                ViewGroup viewGroup3 = mainActivity.newsBox;
                if (viewGroup3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("newsBox");
                    throw null;
                }
                viewGroup3.addView(mainActivity.createTextView(announcement.title, 14.0f, i3, true));
                String str = announcement.body;
                // Body and time rows are added only when non-empty, so a bare title takes one row.
                if (str.length() > 0) {
                    ViewGroup viewGroup4 = mainActivity.newsBox;
                    if (viewGroup4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("newsBox");
                        throw null;
                    }
                    viewGroup4.addView(mainActivity.createLabel(str, 12.0f, Color.parseColor("#F0D0C8")));
                }
                String str2 = announcement.timeText;
                if (str2.length() > 0) {
                    ViewGroup viewGroup5 = mainActivity.newsBox;
                    if (viewGroup5 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("newsBox");
                        throw null;
                    }
                    TextView textViewMakeStyledText = mainActivity.createLabel(str2, 10.5f, Color.parseColor("#9C6B63"));
                    // Bottom padding separates this announcement from the next title.
                    textViewMakeStyledText.setPadding(0, 0, 0, mainActivity.dp(8));
                    viewGroup5.addView(textViewMakeStyledText);
                }
            }
        }
        // Only refreshes that ask for it clear the play status line.
        if (this.clearStatus) {
            TextView textView = mainActivity.playStatus;
            if (textView != null) {
                textView.setText("");
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("playStatus");
                throw null;
            }
        }
    }
}
