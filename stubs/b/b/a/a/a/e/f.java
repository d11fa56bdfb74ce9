package b.b.a.a.a.e;

/**
 * Stand-in for the split-install client's failure listener.
 */
public interface f {
    void a(Exception exception);
}
