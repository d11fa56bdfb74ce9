package b.a.b.a.a.c.e;

/**
 * Stand-in for the TTNet client's API interceptor: c rewrites each request's URL before it is
 * sent.
 */
public interface b_2<T> {
    String c(String url, boolean isGeckoQuery);

    String d(String url, boolean isGeckoQuery, Object... args);

    void b(String url, Throwable throwable, long apiCreate, T info);

    void a(String url, long apiCreate, T info);

    void e();
}
