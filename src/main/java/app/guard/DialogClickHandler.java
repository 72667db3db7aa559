/*
 * Listens for a dialog button press and dispatches on kind. Kinds 0 and 1 both close the
 * GameActivity held in target. Any other kind marks the DownloadOutcome held in target as
 * dismissed.
 */
package app.guard;

import android.content.DialogInterface;

import app.runtime.DownloadOutcome;
import com.solrovo.mobile.GameActivity;
import com.solrovo.mobile.MainActivity;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    /**
     * Picks the branch in onClick and so fixes which type target must hold; a mismatch throws
     * ClassCastException only when the button is pressed.
     */
    public final int kind;
    public final Object target;

    public DialogClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: {
                GameActivity activity = (GameActivity) this.target;
                int i = GameActivity.INITIAL_STATE;
                activity.finish();
                return;
            }
            case 1: {
                GameActivity activity = (GameActivity) this.target;
                int i = GameActivity.INITIAL_STATE;
                activity.finish();
                return;
            }
            default: {
                DownloadOutcome outcome = (DownloadOutcome) this.target;
                int i = MainActivity.INITIAL_STATE;
                // ReasonDisplayer.fetchValue later reads this flag back.
                outcome.dismissed = true;
                return;
            }
        }
    }
}
