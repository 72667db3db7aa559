/*
 * Runs a Python game server as a child process for the Robolectric tests and gives them helpers
 * around MainActivity. reset() must run before any test that talks to the server: it starts the
 * process once per JVM, restores the shared temp data folder and sets
 * UpdateInstaller.serverOrigin, which the other helpers depend on. Tests then edit the served JSON
 * with write() and version(), drive the UI with launcher(), loggedIn() and click(), and poll with
 * await() while the main looper runs.
 */
package com.solrovo.mobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.login.UpdateInstaller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AndroidKeyStoreStandIn;

/** Test helpers: the stand-in game server (stubs/game_server.py) on a copy of stubs/data, and the launcher behind its check. */
final class StandIn {
    static Process server;
    static int port;
    static Path data;

    /** Starts the stand-in once per JVM, puts its data back to stubs/data and points the app at it. */
    static synchronized void reset() throws IOException {
        AndroidKeyStoreStandIn.install();
        if (server == null) {
            data = Files.createTempDirectory("stand-in-data");
            copyData();
            // Port 0 is passed and the real port is read back from the output; stderr is merged,
            // so a startup error becomes the first line and fails the parse below.
            server = new ProcessBuilder("python3", "stubs/game_server.py", "--port", "0", "--data", data.toString())
                    .redirectErrorStream(true).start();
            String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
            // The first line must read "listening on N", e.g. "listening on 40123" gives 40123;
            // anything else throws, as does a null line if the process ends first.
            port = Integer.parseInt(line.substring("listening on ".length()));
            Process started = server;
            Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        }
        // Runs on every reset so each test starts from the files in stubs/data; same-named files
        // are overwritten, but a file a test added that stubs/data lacks stays.
        copyData();
        UpdateInstaller.serverOrigin = "http://127.0.0.1:" + port;
    }

    static void copyData() throws IOException {
        try (var files = Files.list(Paths.get("stubs/data"))) {
            for (Path f : (Iterable<Path>) files::iterator) Files.copy(f, data.resolve(f.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void write(String file, String json) throws IOException {
        Files.write(data.resolve(file), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The given fields are appended after the fixed defaults, so a key such as latestCode can
     * appear twice and the tests expect the later value to count; version("") writes the defaults
     * alone, with no trailing comma.
     */
    static void version(String fields) throws IOException {
        write("app_version.json", "{\"enabled\": true, \"title\": \"\", \"message\": \"\", \"latestCode\": 14, \"latestName\": \"0.11.3\","
                + " \"minCode\": 0, \"changelog\": \"\", \"apkFile\": \"update.bin\"" + (fields.isEmpty() ? "" : ", " + fields) + "}");
    }

    /** The entry at index i of stubs/data/servers.json. */
    static String serverJson(int i) throws Exception {
        // i counts from 1, so serverJson(1) reads array element 0; the temp copy is read, so
        // changes made by write() show here.
        return new org.json.JSONArray(new String(Files.readAllBytes(data.resolve("servers.json")), StandardCharsets.UTF_8)).getJSONObject(i - 1).toString();
    }

    /** MainActivity after start, with its environment-check dialog closed and startupError cleared. */
    static MainActivity launcher() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        behindCheck(activity);
        return activity;
    }

    static void behindCheck(MainActivity activity) {
        // Fails the test unless the start set startupError, then dismisses the most recent dialog,
        // taken to be the check's, and clears the error.
        assertNotNull("the environment check stops this build", activity.startupError);
        ShadowAlertDialog.getLatestDialog().dismiss();
        activity.startupError = null;
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Each pass first runs what is posted to the main looper, then tests the condition;
            // the test comes before the 15-second deadline, so a condition met on the last pass
            // still succeeds.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The open dialog, or null. */
    static AlertDialog dialog() {
        // Only the most recent dialog is looked at: once it is dismissed this gives null even if
        // an older dialog is still showing.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    static String title(AlertDialog d) {
        return String.valueOf(shadowOf(d).getTitle());
    }

    static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Idling afterwards lets work the button posted to the main looper run before the caller
        // checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in as tester through the login form and waits for the server page with its cards. */
    static MainActivity loggedIn(boolean remember) {
        MainActivity a = launcher();
        a.userBox.setText("tester");
        a.passBox.setText("winter-14");
        a.remember.setChecked(remember);
        a.loginBtn.performClick();
        await(() -> a.serverPage.getVisibility() == View.VISIBLE && a.serverList.getChildCount() > 0);
        return a;
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Parent before children, depth first, and hidden views and empty texts are included.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    static TextView find(View view, String text) {
        // The first exact match in depth-first order wins; null when none matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private StandIn() {
    }
}
