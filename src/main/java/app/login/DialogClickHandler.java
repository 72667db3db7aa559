/*
 * Handles dialog button clicks: kinds 0, 1 and 2 finish the target GameActivity, and any other
 * kind stores true in the target ObjectRef's element.
 */
package app.login;

import android.content.DialogInterface;

import com.solrovo.mobile.GameActivity;

import kotlin.jvm.internal.Ref;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(final DialogInterface dialog, final int which) {
        switch (this.kind) {
            case 0:
                ((GameActivity) target).finish();
                return;
            case 1:
                ((GameActivity) target).finish();
                return;
            case 2:
                ((GameActivity) target).finish();
                return;
            // Here target must be a Ref.ObjectRef, not an activity. The click only sets a flag
            // that other code reads later.
            default:
                ((Ref.ObjectRef) target).element = true;
                return;
        }
    }
}
