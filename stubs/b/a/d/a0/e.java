package b.a.d.a0;

/**
 * Stand-in for the TTNet client's byte-array request body.
 */
public class e implements g {
    private final String mimeType;
    private final byte[] bytes;

    public e(String mimeType, byte[] bytes) {
        this.mimeType = mimeType;
        this.bytes = bytes;
    }

    @Override
    public String a() {
        return mimeType;
    }

    @Override
    public byte[] b() {
        return bytes;
    }
}
