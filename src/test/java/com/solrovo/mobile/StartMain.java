/*
 * Runs one Robolectric test from a plain main method so MainActivity's screen is printed rather
 * than asserted. show() builds the activity and dumps its views and latest dialog through screen()
 * and print(); with login steps it fills the form, waits with StandIn.await and dumps again, and
 * with a card number it also captures the started intent and builds GameActivity from it. Test
 * failures are printed with their traces.
 */
package com.solrovo.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.TreeSet;

import stubs.AndroidKeyStoreStandIn;

/**
 * Starts MainActivity in Robolectric, the app's host here, and prints what its screen holds: the
 * visible texts and any dialog. Robolectric's threads keep the JVM alive, so main ends with exit.
 * With -Dsolrovo.steps="USER PASSWORD [CARD]" it then goes on behind the environment check as a
 * user would: logs in, prints the server page, and with CARD (1 for the first) taps that card and
 * play, prints the game screen's start intent and starts GameActivity with it. Its server is
 * -Dsolrovo.server.
 */
public final class StartMain {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Screen.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Screen {
        @Test
        public void show() {
            AndroidKeyStoreStandIn.install();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            screen(activity);
            // An empty property splits to one empty string, so length 1 stops after the first
            // dump; "tester winter-14" gives two steps and "tester winter-14 2" three.
            String[] steps = System.getProperty("solrovo.steps", "").trim().split("\\s+");
            if (steps.length < 2) return;
            System.out.println("== behind the environment check: login as " + steps[0] + " ==");
            // Like StandIn.behindCheck but without asserting the check failed; StandIn.reset() is
            // never called here, so UpdateInstaller.serverOrigin keeps whatever value the app
            // gives it.
            ShadowAlertDialog.getLatestDialog().dismiss();
            activity.startupError = null;
            activity.userBox.setText(steps[0]);
            activity.passBox.setText(steps[1]);
            activity.loginBtn.performClick();
            // Login counts as over when the button is enabled again and there is a card, a status
            // text or a dialog.
            StandIn.await(() -> activity.loginBtn.isEnabled() && (activity.serverList.getChildCount() > 0 || activity.loginStatus.length() > 0 || StandIn.dialog() != null));
            screen(activity);
            if (steps.length < 3) return;
            System.out.println("== tap card " + steps[2] + " and play ==");
            // The card number counts from 1.
            activity.serverList.getChildAt(Integer.parseInt(steps[2]) - 1).performClick();
            activity.playBtn.performClick();
            // A one-element array lets the lambda store the intent; getNextStartedActivity removes
            // what it returns, so the first non-null result must be kept.
            Intent[] game = new Intent[1];
            StandIn.await(() -> (game[0] = shadowOf(activity).getNextStartedActivity()) != null || (activity.playBtn.isEnabled() && activity.playStatus.length() > 0));
            screen(activity);
            if (game[0] != null) {
                System.out.println("== started " + game[0].getComponent().getShortClassName() + " ==");
                // Keys are sorted so the printout has a fixed order.
                for (String key : new TreeSet<>(game[0].getExtras().keySet())) System.out.println(key + " = " + game[0].getExtras().get(key));
                GameActivity screen = Robolectric.buildActivity(GameActivity.class, game[0]).setup().get();
                System.out.println("== GameActivity: proxy " + (screen.proxy == null ? "not running" : "running") + " ==");
                AlertDialog stop = StandIn.dialog();
                if (stop != null) System.out.println("dialog:  " + shadowOf(stop).getTitle() + ": " + shadowOf(stop).getMessage());
            }
        }

        static void screen(MainActivity activity) {
            System.out.println("== MainActivity screen ==");
            print(activity.getWindow().getDecorView(), "");
            AlertDialog dialog = StandIn.dialog();
            if (dialog != null) {
                System.out.println("== dialog ==");
                System.out.println("title:   " + shadowOf(dialog).getTitle());
                System.out.println("message: " + shadowOf(dialog).getMessage());
                // Only buttons that exist and are visible are printed, positive, neutral, negative
                // in that order.
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                    if (dialog.getButton(which) != null && dialog.getButton(which).getVisibility() == View.VISIBLE) {
                        System.out.println("button:  [" + dialog.getButton(which).getText() + "]");
                    }
                }
            }
        }

        static void print(View view, String indent) {
            // A hidden view is skipped along with its whole subtree.
            if (view.getVisibility() != View.VISIBLE) return;
            // EditText is tested first since it is also a TextView; an empty one prints its hint
            // in parentheses inside the brackets.
            if (view instanceof EditText) {
                EditText input = (EditText) view;
                System.out.println(indent + "[" + (input.getText().length() > 0 ? input.getText() : "(" + input.getHint() + ")") + "]");
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(indent + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                // The indent is passed on unchanged, so every line gets the same prefix.
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
