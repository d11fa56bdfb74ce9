package b.a.d;

/**
 * Stand-in for the TTNet client's response: a() gives its body.
 */
public class r<T> {
    private final T body;

    public r(T body) {
        this.body = body;
    }

    public T a() {
        return body;
    }
}
