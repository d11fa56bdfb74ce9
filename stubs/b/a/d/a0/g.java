package b.a.d.a0;

/**
 * Stand-in for the TTNet client's request body: its content type and bytes.
 */
public interface g {
    String a();

    byte[] b();
}
