/*
 * Starts MainActivity with no StandIn set-up, so the activity runs its own start-up environment
 * check. The check shows a blocking dialog with a signature message and records the code "repack"
 * in startupError. A login attempt afterwards returns at once: no spinner, the button stays
 * enabled and no user is saved.
 */
package com.solrovo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    /** This build is not signed with the original key, so the check stops it and login waits. */
    @Test
    public void startShowsTheEnvironmentStopAndLoginDoesNothing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("ไม่สามารถเข้าเกมได้", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("ลายเซ็นไม่ตรง"));
        assertEquals("repack", activity.startupError.code);
        assertEquals(View.VISIBLE, activity.loginPage.getVisibility());

        activity.userBox.setText("player");
        activity.passBox.setText("secret");
        // login is called directly, not through the button, and returns without starting any work.
        activity.login();
        assertTrue(activity.loginBtn.isEnabled());
        assertEquals(View.GONE, activity.loginSpin.getVisibility());
        assertEquals("", activity.getPrefs().getString("user", ""));
    }
}
