package b.a.b.a.a.c.e;

/**
 * Stand-in for the TTNet client's API monitor: told of each request's success (a) or failure (b).
 */
public interface i<T> {
    void b(long apiCreate, long apiPost, String url, String traceCode, T info, Throwable throwable);

    void a(long apiCreate, long apiPost, String url, String traceCode, T info);
}
