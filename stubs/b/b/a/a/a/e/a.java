package b.b.a.a.a.e;

/**
 * Stand-in for the split-install client's completion listener.
 */
public interface a<T> {
    void a(e<T> task);
}
