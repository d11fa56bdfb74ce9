package b.a.d.x;

/**
 * Stand-in for the TTNet client's request header: name and value.
 */
public class b_2 {
    public final String name;
    public final String value;

    public b_2(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
