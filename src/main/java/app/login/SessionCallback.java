package app.login;

import com.solrovo.mobile.GameActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/**
 * Owner is read as an ObjectRef by invoke() and as a GameActivity by invoke(reason), so each
 * instance fits only one of these roles.
 */
public final class SessionCallback implements Function0, Function1 {
    public final Object owner;

    public SessionCallback(Object owner) {
        this.owner = owner;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return ((Ref.ObjectRef) this.owner).element;
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object argument) {
        String reason = (String) argument;
        Intrinsics.checkNotNullParameter(reason, "reason");
        GameActivity activity = (GameActivity) this.owner;
        // runOnUiThread lets invoke(reason) be called from any thread.
        activity.runOnUiThread(new ReasonDialogTask(activity, reason));
        return Unit.INSTANCE;
    }
}
