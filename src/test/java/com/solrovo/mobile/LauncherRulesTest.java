/*
 * Robolectric tests that pin MainActivity's launcher rules: how getServerStatus turns a server's
 * status string and online flag into a label and colour, which entries from servers.json survive
 * fetchServers, when UpdateInfo.isUpdatable holds, how UpdateInstaller reports unreadable or
 * unreachable answers, and how a cancelled required download brings the update dialog back. Each
 * test starts from StandIn.reset(). UpdateInstaller.serverOrigin is a static field, so any origin
 * a test sets stays in force until something sets it again.
 */
package com.solrovo.mobile;

import static com.solrovo.mobile.StandIn.await;
import static com.solrovo.mobile.StandIn.click;
import static com.solrovo.mobile.StandIn.dialog;
import static com.solrovo.mobile.StandIn.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;

import app.UpdateInfo;
import app.login.LoginResult;
import app.login.ServerInfo;
import app.login.UpdateInstaller;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherRulesTest {
    @Before
    public void standIn() throws Exception {
        StandIn.reset();
    }

    /**
     * Only the status string and the online flag vary between calls, so they are the only inputs
     * that can change getServerStatus's result here.
     */
    static ServerInfo server(String status, boolean online) {
        return new ServerInfo(1, "S1", "one", "127.0.0.1", 1, 2, 0, 100, status, online, "");
    }

    @Test
    public void statusMappingTakesTheFirstMatchingRule() {
        MainActivity a = StandIn.launcher();
        // The cases show the order the rules are tried in: with status "maintenance", online=true
        // gives the same label as a running server while online=false gives the red maintenance
        // pair; status "offline" wins even when online is true; an unrecognised status falls back
        // to the grey pair; and status "online" with online=false gets its own label.
        assertEquals(new kotlin.Pair<>("ปิดปรับปรุง", Color.parseColor("#FF5252")), a.getServerStatus(server("maintenance", false)));
        assertEquals("ออนไลน์", a.getServerStatus(server("maintenance", true)).getFirst());
        assertEquals("กำลังอัปเดต", a.getServerStatus(server("updating", false)).getFirst());
        assertEquals("เซิร์ฟเต็ม", a.getServerStatus(server("full", false)).getFirst());
        assertEquals("ออฟไลน์", a.getServerStatus(server("offline", true)).getFirst());
        assertEquals(new kotlin.Pair<>("ไม่ทราบสถานะ", Color.parseColor("#B0BEC5")), a.getServerStatus(server("unknown", true)));
        assertEquals("ปิดชั่วคราว", a.getServerStatus(server("online", false)).getFirst());
    }

    @Test
    public void serverListDropsEntriesWithoutIdHostOrPorts() throws Exception {
        MainActivity a = StandIn.loggedIn(false);
        // The first entry has "id":0 inserted after its listen flag, entry 5 has an empty host and
        // entry 6 a game port of 0, so only entry 7 is complete and exactly one item should
        // remain.
        StandIn.write("servers.json", "[" + StandIn.serverJson(1).replace("\"listen\":true", "\"listen\":true,\"id\":0") + ","
                + "{\"id\": 5, \"code\": \"S5\", \"host\": \"\", \"loginPort\": 1, \"gamePort\": 2},"
                + "{\"id\": 6, \"code\": \"S6\", \"host\": \"h\", \"loginPort\": 1, \"gamePort\": 0},"
                + "{\"id\": 7, \"code\": \"S7\", \"host\": \"h\", \"loginPort\": 1, \"gamePort\": 2}]");
        ServerListJobsTest.reload(a);
        assertEquals(1, a.serverItems.size());
        assertEquals(7, a.serverItems.get(0).id);
        assertEquals("online", a.serverItems.get(0).status);
        // Entry 7 sets no status or player fields, so these checks pin the defaults fetchServers
        // fills in: status "online", players -1 and maxPlayers 100.
        assertEquals(-1, a.serverItems.get(0).players);
        assertEquals(100, a.serverItems.get(0).maxPlayers);
    }

    @Test
    public void anUpdateIsRequiredWhenMinCodeIsAboveThisVersionAndThereIsAFile() {
        // Minimum code 14 is not above this build's version code and 15 is, which places that code
        // at 14; a blank file URL disables the update even at 15.
        assertFalse(info(14, "http://x/a.apk").isUpdatable());
        assertTrue(info(15, "http://x/a.apk").isUpdatable());
        assertFalse(info(15, "").isUpdatable());
    }

    /**
     * Only the minimum code and the file URL vary, so isUpdatable is judged on those two inputs.
     */
    static UpdateInfo info(int minCode, String url) {
        return new UpdateInfo(true, "", "", 15, "0.11.4", minCode, url, 0, "", "");
    }

    @Test
    public void unreadableOrMissingServerAnswers() throws Exception {
        // Kept so the origin can be restored halfway through, before the version file is checked.
        String origin = UpdateInstaller.serverOrigin;
        // A path under /nothing answers 404 with a body that is not the expected JSON, so login
        // fails and its error text carries the HTTP status.
        UpdateInstaller.serverOrigin = origin + "/nothing";
        LoginResult unreadable = UpdateInstaller.login("tester", "winter-14", 1);
        assertFalse(unreadable.success);
        assertEquals("เซิร์ฟเวอร์ตอบกลับผิดรูปแบบ (HTTP 404)", unreadable.error);
        assertNull(UpdateInstaller.find("tester"));
        UpdateInstaller.serverOrigin = origin;
        // A version answer with success false is also treated as no update, so find returns null.
        StandIn.write("app_version.json", "{\"success\": false}");
        assertNull(UpdateInstaller.find("tester"));

        MainActivity a = StandIn.launcher();
        // Binding port 0 and closing the socket at once yields a local port where nothing listens,
        // so the login connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            UpdateInstaller.serverOrigin = "http://127.0.0.1:" + closed.getLocalPort();
        }
        a.userBox.setText("tester");
        a.passBox.setText("winter-14");
        a.login();
        await(() -> a.loginBtn.isEnabled());
        // The error text after this prefix varies, so only the prefix is checked; the first
        // argument prints the actual text if the check fails.
        assertTrue(a.loginStatus.getText().toString(), a.loginStatus.getText().toString().startsWith("ต่อเซิร์ฟเวอร์ไม่ได้: "));
    }

    /** A cancelled required download offers the update again; a later update shows after "later". */
    @Test
    public void cancelledRequiredDownloadBringsTheUpdateDialogBack() throws Exception {
        StandIn.version("\"latestCode\": 15, \"latestName\": \"0.11.4\"");
        MainActivity a = StandIn.launcher();
        UpdateInfo optional = UpdateInstaller.find(null);
        // The optional update is shown first and dismissed with the negative button.
        a.showUpdateDialog(optional, false, () -> kotlin.Unit.INSTANCE);
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        // Grants the install permission before the download starts.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        // This socket accepts the download but answers only after the cancel below, so the
        // progress dialog is still open when it is cancelled.
        try (ServerSocket slow = new ServerSocket(0)) {
            String url = "http://127.0.0.1:" + slow.getLocalPort() + "/update.bin";
            a.showUpdateDialog(UpdateJobsTest.copy(optional, url, 0, "", 15), true, () -> kotlin.Unit.INSTANCE);
            click(dialog(), AlertDialog.BUTTON_POSITIVE);
            assertEquals("กำลังดาวน์โหลดอัปเดต 0.11.4", title(dialog()));
            click(dialog(), AlertDialog.BUTTON_NEGATIVE);
            // The download's response is written only after the cancel, and the wait then lasts
            // until a new dialog appears.
            try (Socket download = slow.accept()) {
                download.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 3\r\n\r\nabc".getBytes(StandardCharsets.US_ASCII));
                await(() -> dialog() != null);
            }
        }
        assertEquals("มีเวอร์ชันใหม่ 0.11.4", title(dialog()));
        // The reopened dialog is the update dialog again, and its negative button carries the
        // label checked here.
        assertEquals("ออก", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }
}
