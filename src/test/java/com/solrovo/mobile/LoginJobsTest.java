/*
 * Robolectric tests of MainActivity's login flow: the empty-field check, an error returned by the
 * server, a successful login that switches to the server page, a remembered password kept through
 * SecretStore, the version check that runs before the server page, and leaving the server page by
 * switching account or pressing Back. Login finishes off the main thread, so tests poll with
 * StandIn.await until a visible sign appears, such as the login button being enabled again.
 */
package com.solrovo.mobile;

import static com.solrovo.mobile.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.login.SecretStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    @Before
    public void standIn() throws Exception {
        StandIn.reset();
    }

    /** Empty fields, a wrong password, then the right one without remember. */
    @Test
    public void loginChecksFieldsShowsTheServersErrorAndOpensTheServerPage() throws Exception {
        MainActivity a = StandIn.launcher();
        a.userBox.setText("tester");
        // With the password empty the field check fails at once, so the message can be read
        // without waiting.
        a.loginBtn.performClick();
        assertEquals("กรอกชื่อผู้ใช้และรหัสผ่าน", a.loginStatus.getText().toString());

        a.passBox.setText("wrong");
        a.loginBtn.performClick();
        // The spinner is checked straight after the click, before the background login ends.
        assertEquals(View.VISIBLE, a.loginSpin.getVisibility());
        await(() -> a.loginBtn.isEnabled());
        assertEquals("ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง", a.loginStatus.getText().toString());
        assertEquals(View.GONE, a.loginSpin.getVisibility());
        assertEquals(View.VISIBLE, a.loginPage.getVisibility());

        // The surrounding spaces are trimmed: both the account label and the saved user show
        // "tester".
        a.userBox.setText("  tester  ");
        a.passBox.setText("winter-14");
        a.loginBtn.performClick();
        await(() -> a.serverPage.getVisibility() == View.VISIBLE && a.serverList.getChildCount() > 0);
        assertEquals(View.GONE, a.loginPage.getVisibility());
        assertEquals("บัญชี: tester", a.accountLabel.getText().toString());
        assertEquals("tester", a.getPrefs().getString("user", null));
        // Without remember, pass_secure is stored as an empty string rather than left absent,
        // since the default of null is not returned.
        assertEquals("", a.getPrefs().getString("pass_secure", null));
        assertEquals(2, a.serverItems.size());
    }

    /** With remember ticked the password is kept, encrypted. */
    @Test
    public void rememberKeepsThePasswordEncrypted() throws Exception {
        MainActivity a = StandIn.loggedIn(true);
        // Decrypting the stored value gives back the password typed at login.
        assertEquals("winter-14", SecretStore.decrypt(a.getPrefs().getString("pass_secure", "")));
    }

    /** The version check after login runs with the user and can stop at a required update. */
    @Test
    public void loginRunsTheVersionCheckFirst() throws Exception {
        // A minimum code of 15 is above this build's version code, so the update is required and
        // login stops at its dialog.
        StandIn.version("\"latestCode\": 15, \"latestName\": \"0.11.4\", \"minCode\": 15");
        MainActivity a = StandIn.launcher();
        a.userBox.setText("tester");
        a.passBox.setText("winter-14");
        a.loginBtn.performClick();
        await(() -> StandIn.dialog() != null);
        assertEquals("มีเวอร์ชันใหม่ 0.11.4", StandIn.title(StandIn.dialog()));
        assertEquals(View.GONE, a.serverPage.getVisibility());
    }

    /** Switch account and Back return to the login page; the password stays only when remembered. */
    @Test
    public void switchAccountAndBackReturnToLogin() throws Exception {
        MainActivity a = StandIn.loggedIn(false);
        // The switch-account button is found by its text on the server page.
        StandIn.find(a.serverPage, "เปลี่ยนบัญชี").performClick();
        assertEquals(View.VISIBLE, a.loginPage.getVisibility());
        assertEquals(View.GONE, a.serverPage.getVisibility());
        assertEquals("", a.passBox.getText().toString());
        // Switching account clears both the typed password and the stored account name.
        assertEquals("", a.accountName);

        MainActivity b = StandIn.loggedIn(true);
        // The first Back returns to the login page with the remembered password filled in; a
        // second Back from the login page finishes the activity.
        b.onBackPressed();
        assertEquals(View.VISIBLE, b.loginPage.getVisibility());
        assertEquals("winter-14", b.passBox.getText().toString());
        b.onBackPressed();
        assertTrue(b.isFinishing());
    }
}
