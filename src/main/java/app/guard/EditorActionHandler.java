/*
 * Turns the keyboard's Go action on a text field into a login attempt on the activity.
 */
package app.guard;

import android.view.KeyEvent;
import android.widget.TextView;

import com.solrovo.mobile.MainActivity;

public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final MainActivity activity;

    public EditorActionHandler(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        int i2 = MainActivity.colorRed;
        // Action id 2 is EditorInfo.IME_ACTION_GO; any other action returns false so the field's
        // default handling still runs, while true marks Go as consumed.
        if (i != 2) {
            return false;
        }
        this.activity.attemptLogin();
        return true;
    }
}
