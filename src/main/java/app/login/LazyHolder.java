package app.login;

import kotlin.collections.ArrayDeque;

/**
 * Speed check state: strikes starts at 0 and reported at false. Each instance gets its own samples.
 */
public final class LazyHolder {
    public int strikes;
    public boolean reported;
    public final SessionCallback reporter;
    public final ArrayDeque samples;

    public LazyHolder(SessionCallback listener) {
        this.reporter = listener;
        this.samples = new ArrayDeque();
    }
}
