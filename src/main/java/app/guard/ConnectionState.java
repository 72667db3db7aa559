package app.guard;

/**
 * Mutable holder where count starts at 0 and enabled at false. Each instance gets its own queue.
 */
public final class ConnectionState {
    public int count;
    public boolean enabled;
    public final ReasonDisplayer listener;
    public final c.a_2 queue;

    public ConnectionState(ReasonDisplayer listener) {
        this.listener = listener;
        this.queue = new c.a_2();
    }
}
