/*
 * Adapts one object to two callback interfaces. fetchValue reports a DownloadOutcome's dismissed
 * flag as a boxed Boolean. map hands a reason string to the game's UI thread, where
 * UpdateCheckRunnable stops the game.
 */
package app.guard;

import app.common.Unit;
import app.function.ValueMapper;
import app.function.ValueSource;
import app.runtime.DownloadOutcome;
import com.solrovo.mobile.GameActivity;
import com.solrovo.mobile.MainActivity;

// target เป็น DownloadOutcome เมื่อใช้ fetchValue และเป็น GameActivity เมื่อใช้ map
public final class ReasonDisplayer implements ValueSource, ValueMapper {
    public final Object target;

    public ReasonDisplayer(Object target) {
        this.target = target;
    }

    @Override
    public Object fetchValue() {
        int i = MainActivity.INITIAL_STATE;
        return ((DownloadOutcome) this.target).dismissed;
    }

    @Override
    public Object map(Object o) {
        String reason = (String) o;
        int i = GameActivity.INITIAL_STATE;
        GameActivity activity = (GameActivity) this.target;
        // The (activity, reason) argument order selects UpdateCheckRunnable's mode 1, the
        // securityStop path.
        activity.runOnUiThread(new UpdateCheckRunnable(activity, reason));
        return Unit.INSTANCE;
    }
}
