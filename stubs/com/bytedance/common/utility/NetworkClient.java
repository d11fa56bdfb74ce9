package com.bytedance.common.utility;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the network utility library's HTTP client base: a subclass does GET (b) and POST
 * (d); getDefault() gives the client NetClientHolder was handed, and post builds a request for it.
 */
public abstract class NetworkClient {
    /** Request options. */
    public static class a {
        /** Whether the request runs synchronously. */
        public boolean a;
    }

    public static NetworkClient getDefault() {
        return NetClientHolder.client;
    }

    /** GET of url with the given headers; returns the body. */
    public abstract String b(String url, Map<String, String> headers, a option) throws Exception;

    /** POST of body to url with the given headers (Content-Type among them); returns the body. */
    public abstract String d(String url, byte[] body, Map<String, String> headers, a option) throws HttpResponseException;

    /**
     * POSTs data as contentType, gzip-compressed and marked so when compress is set. This stand-in
     * has no common parameters of its own, so the URL is used as given whatever addCommonParams
     * says.
     */
    public String post(String url, byte[] data, boolean compress, String contentType, boolean addCommonParams) throws Exception {
        Map<String, String> headers = new HashMap<>();
        byte[] body = data;
        if (compress) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(data);
            }
            body = out.toByteArray();
            headers.put("Content-Encoding", "gzip");
        }
        if (contentType != null) {
            headers.put("Content-Type", contentType);
        }
        return d(url, body, headers, null);
    }
}
