/*
 * Robolectric tests of the play button on the server page. A successful play logs in to the
 * selected server, saves its id under "server" and starts GameActivity with the server's host and
 * ports, an allow list, the user and a signed time. Play is refused without a selection or on a
 * closed server, and a failed login shows the server's error. The work runs off the main thread,
 * so tests poll with StandIn.await.
 */
package com.solrovo.mobile;

import static com.solrovo.mobile.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import app.login.ServerInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayJobTest {
    @Before
    public void standIn() throws Exception {
        StandIn.reset();
    }

    /** A successful play saves the server and starts GameActivity with the session's extras. */
    @Test
    public void playLogsInToTheSelectedServerAndStartsTheGame() throws Exception {
        MainActivity a = StandIn.loggedIn(false);
        a.playBtn.performClick();
        // Waits first for the play job to start, shown by the spinner, or to have already started
        // the game.
        await(() -> a.playSpin.getVisibility() == View.VISIBLE || shadowOf(a).peekNextStartedActivity() != null);
        Intent[] started = new Intent[1];
        // A one-element array carries the intent out of the lambda, since a lambda can only
        // capture effectively final locals; getNextStartedActivity also consumes the intent.
        await(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        Intent game = started[0];
        ServerInfo s1 = a.serverItems.get(0);
        ServerInfo s2 = a.serverItems.get(1);
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(1, game.getIntExtra("serverId", 0));
        assertEquals("127.0.0.1", game.getStringExtra("serverHost"));
        assertEquals(s1.loginPort, game.getIntExtra("loginPort", 0));
        assertEquals(s1.gamePort, game.getIntExtra("gamePort", 0));
        // The allow list holds host:port pairs for the login and game ports of every listed
        // server, in list order and separated by commas.
        assertEquals("127.0.0.1:" + s1.loginPort + ",127.0.0.1:" + s1.gamePort + ",127.0.0.1:" + s2.loginPort + ",127.0.0.1:" + s2.gamePort,
                game.getStringExtra("allow"));
        assertEquals("100014", game.getStringExtra("userId"));
        assertEquals("tester", game.getStringExtra("userName"));
        // sign is 32 lowercase hex characters and time is only decimal digits.
        assertTrue(game.getStringExtra("sign").matches("[0-9a-f]{32}"));
        assertTrue(game.getStringExtra("time").matches("[0-9]+"));
        assertEquals(1, a.getPrefs().getInt("server", 0));
        assertTrue(a.playBtn.isEnabled());
        assertEquals(View.GONE, a.playSpin.getVisibility());
    }

    /** No selection, a closed server (its notice, or its status text) and a failed login. */
    @Test
    public void playRefusesWithoutSelectionOrOnAClosedServerAndShowsLoginFailures() throws Exception {
        MainActivity empty = StandIn.launcher();
        empty.playBtn.performClick();
        // A launcher that is not logged in has no servers loaded, so nothing is selected.
        assertEquals("เลือกเซิร์ฟเวอร์ก่อน", empty.playStatus.getText().toString());

        MainActivity a = StandIn.loggedIn(false);
        // The second card is the maintenance server; its own notice text is shown as the refusal.
        a.serverList.getChildAt(1).performClick();
        a.playBtn.performClick();
        assertEquals("ปิดปรับปรุงถึง 18:00", a.playStatus.getText().toString());
        // With the notice removed, the refusal falls back to a message built from the status.
        StandIn.write("servers.json", "[" + StandIn.serverJson(1) + ", " + StandIn.serverJson(2).replace("ปิดปรับปรุงถึง 18:00", "") + "]");
        ServerListJobsTest.reload(a);
        a.playBtn.performClick();
        assertEquals("ปิดปรับปรุง เข้าไม่ได้ตอนนี้", a.playStatus.getText().toString());

        a.serverList.getChildAt(0).performClick();
        // The account's password changes after login, so the play login fails with the server's
        // error.
        StandIn.write("accounts.json", "[{\"username\": \"tester\", \"password\": \"changed\", \"userId\": \"100014\"}]");
        // Cleared so the wait below only passes on the new message.
        a.playStatus.setText("");
        a.playBtn.performClick();
        await(() -> a.playBtn.isEnabled() && a.playStatus.getText().length() > 0);
        assertEquals("ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง", a.playStatus.getText().toString());
        assertEquals(View.GONE, a.playSpin.getVisibility());
        // A failed login starts no activity.
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
