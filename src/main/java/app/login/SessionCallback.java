package app.login;

import com.solrovo.mobile.GameActivity;
import com.solrovo.mobile.MainActivity;

import core.UnitValue;
import functions.ProgressListener;
import functions.StateSource;
import runtime.Guards;
import runtime.ObjectRef;

/**
 * Owner is read as an ObjectRef by getState and as a GameActivity by onResult, so each instance
 * fits only one of these roles.
 */
public final class SessionCallback implements StateSource, ProgressListener {
    public final Object owner;

    public SessionCallback(Object owner) {
        this.owner = owner;
    }

    @Override // functions.StateSource
    public Object getState() {
        int i = MainActivity.accentColor;
        return ((ObjectRef) this.owner).value;
    }

    @Override // functions.ProgressListener
    public Object onResult(Object obj) {
        String reason = (String) obj;
        int i = GameActivity.DEFAULT_LOADER_MODE;
        Guards.checkParameter(reason, "reason");
        GameActivity activity = (GameActivity) this.owner;
        // runOnUiThread lets onResult be called from any thread.
        activity.runOnUiThread(new ReasonDialogTask(activity, reason));
        return UnitValue.INSTANCE;
    }
}
