package b.b.a.a.a.d;

import java.util.List;
import java.util.Set;

/**
 * Stand-in for the split-install client's manager interface.
 */
public interface b_2 {
    /** The states of this process's install sessions. */
    b.b.a.a.a.e.e<List<e>> a();

    /** Requests an install; the task's result is the session id. */
    b.b.a.a.a.e.e<Integer> b(d_2 request);

    /** Cancels a session that has not finished. */
    void c(int sessionId);

    /** Registers a listener for session state updates, called on the main thread. */
    void d(f listener);

    /** The installed modules. */
    Set<String> e();
}
