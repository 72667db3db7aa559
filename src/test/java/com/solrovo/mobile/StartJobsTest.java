/*
 * Tests what MainActivity does on start against the local test server: bringing back saved
 * credentials, and the startup version check that can show an update or maintenance dialog. Each
 * test gets fresh server data from StandIn.reset(), and the version tests rewrite app_version.json
 * before running the check on a new launcher.
 */
package com.solrovo.mobile;

import static com.solrovo.mobile.StandIn.await;
import static com.solrovo.mobile.StandIn.dialog;
import static com.solrovo.mobile.StandIn.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import app.login.Attempts;
import app.login.SecretStore;
import app.login.StartupTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    @Before
    public void standIn() throws Exception {
        StandIn.reset();
    }

    /** The saved user comes back, and a legacy plain password is re-stored encrypted. */
    @Test
    public void startRestoresTheUserAndReStoresALegacyPassword() throws Exception {
        // The file name and keys must match those the activity reads; commit() writes them
        // synchronously, before the activity is built below.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("nu_mobile", Context.MODE_PRIVATE);
        prefs.edit().putString("user", "tester").putString("pass", "winter-14").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("tester", a.userBox.getText().toString());
        assertEquals("winter-14", a.passBox.getText().toString());
        assertTrue(a.remember.isChecked());
        // After start the plain "pass" key is gone and "pass_secure" holds two base64-alphabet
        // parts joined by a colon, which SecretStore decrypts with the key AndroidKeyStoreStandIn
        // keeps in memory.
        assertFalse(prefs.contains("pass"));
        String stored = prefs.getString("pass_secure", "");
        assertTrue(stored, stored.matches("[A-Za-z0-9+/=]+:[A-Za-z0-9+/=]+"));
        assertEquals("winter-14", SecretStore.decrypt(stored));
    }

    /** The startup version check with no user: nothing, an optional update, a required one. */
    @Test
    public void startupVersionCheckOutcomes() throws Exception {
        // With the default latestCode 14 no dialog is expected.
        assertNull(check());
        // latestCode 15 with minCode still 0 gives the optional dialog with a later button.
        StandIn.version("\"latestCode\": 15, \"latestName\": \"0.11.4\", \"changelog\": \"เร็วขึ้น\"");
        AlertDialog optional = check();
        assertEquals("มีเวอร์ชันใหม่ 0.11.4", title(optional));
        assertTrue(String.valueOf(shadowOf(optional).getMessage()).contains("มีอะไรใหม่:\nเร็วขึ้น"));
        assertEquals("ภายหลัง", optional.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Raising minCode to 15 makes the update required: the message opens with the must-update
        // text, states 0.2 MB, and the negative button becomes exit.
        StandIn.version("\"latestCode\": 15, \"latestName\": \"0.11.4\", \"minCode\": 15");
        AlertDialog required = check();
        assertTrue(String.valueOf(shadowOf(required).getMessage()).startsWith("ต้องอัปเดตเป็นเวอร์ชันใหม่ก่อนจึงจะเข้าเกมได้"));
        assertTrue(String.valueOf(shadowOf(required).getMessage()).contains("ขนาด 0.2 MB"));
        assertEquals("ออก", required.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        StandIn.click(required, AlertDialog.BUTTON_NEGATIVE);
    }

    /** Runs the start's version check, as onCreate queues it, on a new launcher; its dialog or null. */
    static AlertDialog check() {
        MainActivity a = StandIn.launcher();
        // Set before the task runs so await waits for the task to clear it; left false, the wait
        // could end at once.
        a.loading = true;
        a.worker.execute(new StartupTask(a, new Attempts(2), null));
        await(() -> !a.loading);
        return dialog();
    }

    /** An app-version answer with enabled false shows the maintenance dialog once; retry checks again, close leaves the app open. */
    @Test
    public void maintenanceDialogOnceWithRetryAndClose() throws Exception {
        StandIn.version("\"enabled\": false");
        MainActivity a = StandIn.launcher();
        a.loading = true;
        a.worker.execute(new StartupTask(a, new Attempts(2), null));
        await(() -> !a.loading);
        // The defaults carry an empty title and message, so the texts asserted here are the app's
        // own.
        AlertDialog maintenance = dialog();
        assertEquals("ปิดปรับปรุงชั่วคราว", title(maintenance));
        assertEquals("ตอนนี้ปิดการเข้าเกมผ่านแอปชั่วคราว กรุณาลองใหม่ภายหลัง", String.valueOf(shadowOf(maintenance).getMessage()));
        maintenance.dismiss();
        // A second check on the same activity with the same answer must not show the dialog again.
        a.loading = true;
        a.worker.execute(new StartupTask(a, new Attempts(2), null));
        await(() -> !a.loading);
        assertNull("shown once", dialog());

        StandIn.version("\"enabled\": false, \"title\": \"ปิดปรับปรุงระบบ\", \"message\": \"กลับมา 18:00\"");
        AlertDialog again = check();
        assertEquals("ปิดปรับปรุงระบบ", title(again));
        // The answer is changed before retry is clicked, so the update dialog that follows shows
        // retry asked the server again.
        StandIn.version("\"latestCode\": 15, \"latestName\": \"0.11.4\", \"minCode\": 15");
        StandIn.click(again, AlertDialog.BUTTON_POSITIVE);
        await(() -> dialog() != null && title(dialog()).startsWith("มีเวอร์ชันใหม่"));

        StandIn.version("\"enabled\": false");
        AlertDialog closing = check();
        // Only the dialog's closing is asserted here.
        StandIn.click(closing, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(closing.isShowing());
    }
}
