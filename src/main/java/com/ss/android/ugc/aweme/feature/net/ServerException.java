/*
 * ApiException that carries a status code, which TTNetClient.d copies into the
 * HttpResponseException it throws.
 */
package com.ss.android.ugc.aweme.feature.net;

public class ServerException extends ApiException {
    private int statusCode;

    public int getStatusCode() {
        return statusCode;
    }
}
