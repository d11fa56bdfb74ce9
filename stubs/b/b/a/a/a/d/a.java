package b.b.a.a.a.d;

/**
 * Stand-in for the split-install client's request error: a() gives its error code (-1 when
 * another install session is still active).
 */
public class a extends Exception {
    private final int code;

    public a(int code) {
        super("split install error " + code);
        this.code = code;
    }

    public int a() {
        return code;
    }
}
