/*
 * Tests MainActivity's in-app update flow against the local test server: the install permission
 * request, the download with its progress dialog and checks, the error dialog's buttons, and the
 * installer's status intents. Each test starts from a served optional update to 0.11.4, a launcher
 * behind the environment check, and the UpdateInfo read for tester. The controller is kept so
 * tests can pause, resume and deliver new intents to the same activity.
 */
package com.solrovo.mobile;

import static com.solrovo.mobile.StandIn.await;
import static com.solrovo.mobile.StandIn.click;
import static com.solrovo.mobile.StandIn.dialog;
import static com.solrovo.mobile.StandIn.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.UpdateInfo;
import app.login.UpdateInstaller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    ActivityController<MainActivity> controller;
    MainActivity a;
    UpdateInfo info;

    @Before
    public void standIn() throws Exception {
        StandIn.reset();
        // latestCode 15 is above the default 14, so an update is offered; minCode stays 0, so it
        // is optional.
        StandIn.version("\"latestCode\": 15, \"latestName\": \"0.11.4\"");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        StandIn.behindCheck(a);
        info = UpdateInstaller.find("tester");
    }

    void allowInstalls(boolean allowed) {
        // Sets what the shadow package manager answers for canRequestPackageInstalls, which the
        // tests expect to decide whether startDownload asks first.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    /** Without install permission: settings or browser; after returning the download runs and installs. */
    @Test
    public void permissionThenDownloadWithProgressAndInstallSession() throws Exception {
        allowInstalls(false);
        a.startDownload(info);
        AlertDialog ask = dialog();
        assertEquals("อนุญาตการติดตั้งอัปเดต", title(ask));
        click(ask, AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.solrovo.mobile", settings.getDataString());
        // The update is held as pending while the user is in settings.
        assertSame(info, a.pendingUpdate);
        a.startDownload(info);
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Uri.parse(info.apkUrl), shadowOf(a).getNextStartedActivity().getData());

        allowInstalls(true);
        // Coming back through onResume with the permission granted clears the pending update and
        // starts its download.
        controller.pause().resume();
        assertNull(a.pendingUpdate);
        AlertDialog progress = dialog();
        assertEquals("กำลังดาวน์โหลดอัปเดต 0.11.4", title(progress));
        // The view is taken while the dialog is showing, since dialog() gives null once it closes.
        LinearLayout box = (LinearLayout) shadowOf(progress).getView();
        await(() -> !progress.isShowing());
        // At the end the bar stands at 1000, the text shows the full size, and one install session
        // exists.
        assertEquals(1000, ((ProgressBar) box.getChildAt(0)).getProgress());
        assertEquals("0.2 / 0.2 MB", ((TextView) box.getChildAt(1)).getText().toString());
        assertEquals(1, a.getPackageManager().getPackageInstaller().getAllSessions().size());
        assertEquals(null, dialog());
    }

    /** A download that fails its checks shows the error dialog; retry, browser and close. */
    @Test
    public void failedDownloadErrorDialogRetryBrowserAndClose() throws Exception {
        allowInstalls(true);
        // size 123 differs from the served file, so the size check fails; the message gives the
        // real size first, then 123.
        a.startDownload(copy(info, info.apkUrl, 123, "", 0));
        await(() -> dialog() != null && title(dialog()).equals("อัปเดตไม่สำเร็จ"));
        assertEquals("ไฟล์ไม่ครบ (" + info.apkSize + "/123) ลองใหม่อีกครั้ง", String.valueOf(shadowOf(dialog()).getMessage()));
        dialog().dismiss();

        // With size 0 and sha "00" the test expects the size check to be skipped and the sha-256
        // check to fail.
        a.startDownload(copy(info, info.apkUrl, 0, "00", 0));
        await(() -> dialog() != null && title(dialog()).equals("อัปเดตไม่สำเร็จ"));
        assertEquals("ไฟล์เสียหาย (sha256 ไม่ตรง) ลองใหม่อีกครั้ง", String.valueOf(shadowOf(dialog()).getMessage()));
        dialog().dismiss();

        // The missing path fails with HTTP 404 before any file check.
        UpdateInfo missing = copy(info, info.apkUrl + ".missing", 0, "", 0);
        a.startDownload(missing);
        await(() -> dialog() != null && title(dialog()).equals("อัปเดตไม่สำเร็จ"));
        AlertDialog error = dialog();
        assertEquals("ดาวน์โหลดไม่สำเร็จ (HTTP 404)", String.valueOf(shadowOf(error).getMessage()));
        click(error, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Uri.parse(missing.apkUrl), shadowOf(a).getNextStartedActivity().getData());
        assertEquals("ปิด", error.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(error, AlertDialog.BUTTON_NEGATIVE);
        // With minCode 0, closing the error leaves the activity running.
        assertFalse(a.isFinishing());

        a.showUpdateError(missing, "x");
        AlertDialog retry = dialog();
        // The count is taken before retry so the progress dialog it opens is found by index even
        // after it has closed.
        int shown = ShadowDialog.getShownDialogs().size();
        click(retry, AlertDialog.BUTTON_POSITIVE);
        assertEquals("กำลังดาวน์โหลดอัปเดต 0.11.4", title((AlertDialog) ShadowDialog.getShownDialogs().get(shown)));
        await(() -> dialog() != null && dialog() != retry && title(dialog()).equals("อัปเดตไม่สำเร็จ"));

        // minCode 15 makes the update required: the negative button becomes exit and finishes the
        // activity.
        UpdateInfo required = copy(info, info.apkUrl + ".missing", 0, "", 15);
        a.showUpdateError(required, "x");
        assertEquals("ออก", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }

    /** The installer's status: confirm screen (not the app's own), success toast, failure dialog, aborted: nothing. */
    @Test
    public void installStatusIntents() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // PENDING_USER_ACTION starts the intent in EXTRA_INTENT, but not when it targets one of
        // the app's own activities.
        controller.newIntent(status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(a).getNextStartedActivity().getAction());
        controller.newIntent(status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, new Intent(a, GameActivity.class)));
        assertNull("not one of the app's own screens", shadowOf(a).getNextStartedActivity());
        controller.newIntent(status(PackageInstaller.STATUS_SUCCESS));
        assertEquals("อัปเดตเรียบร้อย", ShadowToast.getTextOfLatestToast());
        controller.newIntent(status(PackageInstaller.STATUS_FAILURE_ABORTED));
        assertNull(dialog());
        controller.newIntent(status(PackageInstaller.STATUS_FAILURE_CONFLICT).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "conflict"));
        assertEquals("ติดตั้งอัปเดตไม่สำเร็จ", title(dialog()));
        // A failure shows a dialog whose message opens with the installer's status message and a
        // blank line.
        assertTrue(String.valueOf(shadowOf(dialog()).getMessage()).startsWith("conflict\n\n"));
    }

    static Intent status(int status) {
        // Builds the intent as the install session reports back, carrying only EXTRA_STATUS unless
        // the test adds extras.
        return new Intent("com.solrovo.mobile.INSTALL_STATUS").putExtra(PackageInstaller.EXTRA_STATUS, status);
    }

    static UpdateInfo copy(UpdateInfo i, String url, long size, String sha, int minCode) {
        // Keeps every field of i except the URL, size, sha and minCode given.
        return new UpdateInfo(i.enabled, i.title, i.message, i.latestCode, i.latestName, minCode, url, size, sha, i.changelog);
    }
}
