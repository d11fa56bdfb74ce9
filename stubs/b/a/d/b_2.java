package b.a.d;

/**
 * Stand-in for the TTNet client's call: b() sends the request and gives its response.
 */
public interface b_2<T> {
    r<T> b() throws Exception;
}
