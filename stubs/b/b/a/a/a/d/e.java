package b.b.a.a.a.d;

import java.util.List;

/**
 * Stand-in for the split-install client's session state: status (1 pending, 2 downloading,
 * 3 downloaded, 4 installing, 5 installed, 7 canceled), session id and module names.
 */
public class e {
    private final int sessionId;
    private final int status;
    private final List<String> modules;

    e(int sessionId, int status, List<String> modules) {
        this.sessionId = sessionId;
        this.status = status;
        this.modules = modules;
    }

    public int i() {
        return status;
    }

    public int h() {
        return sessionId;
    }

    public List<String> f() {
        return modules;
    }
}
