/*
 * Robolectric tests of the server page: cards built from the servers API with status colours, a
 * load bar, players, notices and a last-used star; the coloured announcements box; the built-in
 * list used when the API returns nothing or fails; the ten-second refresh that runs only while the
 * activity is resumed; and card selection. Fetching runs off the main thread, so reload clears the
 * cards and polls until new ones appear and the loading message is cleared.
 */
package com.solrovo.mobile;

import static com.solrovo.mobile.StandIn.await;
import static com.solrovo.mobile.StandIn.find;
import static com.solrovo.mobile.StandIn.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import app.login.UpdateInstaller;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ServerListJobsTest {
    @Before
    public void standIn() throws Exception {
        StandIn.reset();
    }

    /**
     * Removing the old cards first keeps the wait from passing on the previous list; an empty
     * playStatus marks the end of the loading message.
     */
    static void reload(MainActivity a) {
        a.serverList.removeAllViews();
        a.fetchServers(true);
        await(() -> a.serverList.getChildCount() > 0 && a.playStatus.getText().length() == 0);
    }

    /** Cards from the API with status, load, players, notice and the last-used star; news in colours. */
    @Test
    public void serverCardsAndAnnouncements() throws Exception {
        MainActivity a = StandIn.loggedIn(false);
        JSONObject api = UpdateInstaller.fetchJson("/api/servers.php").getJSONArray("servers").getJSONObject(0);
        // An open connection to server 1's game port makes the API count one player; the loop
        // polls the API until it reports 1 online.
        try (Socket player = new Socket("127.0.0.1", api.getInt("gamePort"))) {
            // commit writes synchronously, so the saved last-used server 1 is in place before the
            // reload and its card shows the star.
            a.getPrefs().edit().putInt("server", 1).commit();
            while (UpdateInstaller.fetchJson("/api/servers.php").getJSONArray("servers").getJSONObject(0).getInt("online") != 1) Thread.sleep(20);
            reload(a);
            assertEquals("entries without id, host or ports are dropped", 2, a.serverList.getChildCount());
            List<String> first = texts(a.serverList.getChildAt(0));
            assertEquals(Arrays.asList("เซิร์ฟเวอร์หิมะ", "  S1", "  ★ ล่าสุด", "ออนไลน์", "  1 / 100 คน"), first);
            assertEquals(Color.parseColor("#69F0AE"), find(a.serverList.getChildAt(0), "ออนไลน์").getCurrentTextColor());
            // Reaches the load bar's track: the card's second child, that child's first child,
            // then the track's first child.
            ViewGroup track = (ViewGroup) ((ViewGroup) ((ViewGroup) a.serverList.getChildAt(0)).getChildAt(1)).getChildAt(0);
            // The filled weight is players over maximum: 1 / 100 = 0.01.
            assertEquals(0.01f, ((android.widget.LinearLayout.LayoutParams) track.getChildAt(0).getLayoutParams()).weight, 1e-6);
        }
        List<String> second = texts(a.serverList.getChildAt(1));
        // Server 2 is not the last-used server, so it has no star, and its notice comes last.
        assertEquals(Arrays.asList("เซิร์ฟเวอร์น้ำแข็ง", "  S2", "ปิดปรับปรุง", "  0 / 50 คน", "ปิดปรับปรุงถึง 18:00"), second);
        assertEquals(Color.parseColor("#FF5252"), find(a.serverList.getChildAt(1), "ปิดปรับปรุง").getCurrentTextColor());

        // Announcements are shown in API order as title, body and date, with title colours checked
        // below.
        assertEquals(Arrays.asList("อัปเดตเวอร์ชัน 0.11.3", "แก้ปัญหาการเชื่อมต่อ", "16 ธ.ค.", "ปิดปรับปรุงเซิร์ฟเวอร์ 2", "ยินดีต้อนรับ", "เล่นให้สนุก", "1 ธ.ค."), texts(a.newsBox));
        assertEquals(MainActivity.Companion.getC_GOLD_HI(), find(a.newsBox, "อัปเดตเวอร์ชัน 0.11.3").getCurrentTextColor());
        assertEquals(Color.parseColor("#FF8A80"), find(a.newsBox, "ปิดปรับปรุงเซิร์ฟเวอร์ 2").getCurrentTextColor());
        assertEquals(MainActivity.Companion.getC_TEXT(), find(a.newsBox, "ยินดีต้อนรับ").getCurrentTextColor());
    }

    /** The built-in list when the API gives none or fails, the news placeholder, the refresh button. */
    @Test
    public void builtInListPlaceholderAndRefreshButton() throws Exception {
        MainActivity a = StandIn.loggedIn(false);
        StandIn.write("servers.json", "[]");
        StandIn.write("announcements.json", "[]");
        // The loading message shows at once and is cleared when the fetch ends.
        find(a.serverPage, "⟳ รีเฟรช").performClick();
        assertEquals("กำลังโหลดรายชื่อเซิร์ฟ...", a.playStatus.getText().toString());
        await(() -> a.playStatus.getText().length() == 0);
        // An empty API list falls back to built-in entries with a generic name, the unknown status
        // and "-" for players.
        assertEquals(Arrays.asList("เซิร์ฟเวอร์ 1", "  S1", "ไม่ทราบสถานะ", "  - คน"), texts(a.serverList.getChildAt(0)));
        // An empty announcements list shows a single placeholder line.
        assertEquals(Arrays.asList("ยังไม่มีประกาศ"), texts(a.newsBox));

        StandIn.reset();
        // A closed local port makes the API request fail outright, and the built-in list of two
        // servers is still used.
        try (ServerSocket closed = new ServerSocket(0)) {
            UpdateInstaller.serverOrigin = "http://127.0.0.1:" + closed.getLocalPort();
        }
        reload(a);
        assertEquals(2, a.serverItems.size());
        assertEquals("เซิร์ฟเวอร์ 2", a.serverItems.get(1).displayName);
        assertEquals(Arrays.asList("ยังไม่มีประกาศ"), texts(a.newsBox));
    }

    /** Every 10 seconds while resumed the list is fetched again; a pause stops it. */
    @Test
    public void tenSecondRefreshOnlyWhileResumed() throws Exception {
        // Built directly rather than through StandIn, so the pages are switched by hand below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        StandIn.behindCheck(a);
        a.loginPage.setVisibility(View.GONE);
        a.serverPage.setVisibility(View.VISIBLE);
        reload(a);
        assertEquals(2, a.serverList.getChildCount());

        StandIn.write("servers.json", "[" + StandIn.serverJson(1) + "]");
        // Advancing the main looper by ten seconds fires the refresh; the fetch itself is
        // asynchronous, so the result is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        await(() -> a.serverList.getChildCount() == 1);

        controller.pause();
        // StandIn.reset() restores the set-up that gave two servers above, so any refresh after
        // the pause would change the count.
        StandIn.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The sleep gives any background fetch time to finish, and the following idle runs
        // whatever it posted, so one card left means no refresh ran.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, a.serverList.getChildCount());
    }

    /** A tapped card is highlighted and names the play button. */
    @Test
    public void selectHighlightsTheCardAndNamesThePlayButton() throws Exception {
        MainActivity a = StandIn.loggedIn(false);
        // Before any tap the first server is selected and named on the play button.
        assertEquals("เข้าเกม  •  เซิร์ฟเวอร์หิมะ", a.playBtn.getText().toString());
        a.serverList.getChildAt(1).performClick();
        assertEquals(2, a.selectedServerId);
        assertEquals("เข้าเกม  •  เซิร์ฟเวอร์น้ำแข็ง", a.playBtn.getText().toString());
        GradientDrawable selected = (GradientDrawable) a.serverList.getChildAt(1).getBackground();
        GradientDrawable other = (GradientDrawable) a.serverList.getChildAt(0).getBackground();
        // The tapped card has the highlight colour, and the other card keeps the plain card
        // colour.
        assertEquals(Color.parseColor("#F0471111"), selected.getColor().getDefaultColor());
        assertEquals(MainActivity.Companion.getC_CARD(), other.getColor().getDefaultColor());
        assertFalse(texts(a.serverList.getChildAt(1)).isEmpty());
        assertTrue(a.serverItems.stream().anyMatch(s -> s.id == 2));
    }
}
