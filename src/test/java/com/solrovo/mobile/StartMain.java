package com.solrovo.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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

/**
 * Starts MainActivity in Robolectric, the app's host here, and prints what its screen holds: the
 * visible texts and any dialog. Robolectric's threads keep the JVM alive, so main ends with exit.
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
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("== MainActivity screen ==");
            print(activity.getWindow().getDecorView(), "");
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog ==");
                System.out.println("title:   " + shadowOf(dialog).getTitle());
                System.out.println("message: " + shadowOf(dialog).getMessage());
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                    if (dialog.getButton(which) != null && dialog.getButton(which).getVisibility() == View.VISIBLE) {
                        System.out.println("button:  [" + dialog.getButton(which).getText() + "]");
                    }
                }
            }
        }

        static void print(View view, String indent) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof EditText) {
                EditText input = (EditText) view;
                System.out.println(indent + "[" + (input.getText().length() > 0 ? input.getText() : "(" + input.getHint() + ")") + "]");
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(indent + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
