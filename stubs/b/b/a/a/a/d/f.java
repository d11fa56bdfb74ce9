package b.b.a.a.a.d;

/**
 * Stand-in for the split-install client's session state listener.
 */
public interface f {
    void a(e state);
}
