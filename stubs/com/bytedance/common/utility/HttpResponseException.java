package com.bytedance.common.utility;

/**
 * Stand-in for the network utility library's HTTP failure: getResponseCode() gives the status it
 * was made with (0 when no response arrived).
 */
public class HttpResponseException extends Exception {
    private final int responseCode;

    public HttpResponseException(int responseCode, String message) {
        super(message);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
