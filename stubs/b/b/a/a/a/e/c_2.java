package b.b.a.a.a.e;

/**
 * Stand-in for the split-install client's success listener.
 */
public interface c_2<T> {
    void a(T result);
}
