/*
 * Reads the Intent stored under the standard EXTRA_INTENT key through the type-checked getter.
 */
package app.guard;

import android.content.Intent;

public abstract class IntentExtras {
    public static Object getIntentExtra(Intent intent) {
        return intent.getParcelableExtra("android.intent.extra.INTENT", Intent.class);
    }
}
