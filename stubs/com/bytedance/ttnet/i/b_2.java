package com.bytedance.ttnet.i;

/**
 * Stand-in for the TTNet client's per-request info, handed to the monitor and the interceptor.
 */
public class b_2 {
    /** The request's URL as sent. */
    public final String url;

    public b_2(String url) {
        this.url = url;
    }
}
