/*
 * Each service call returns a call whose b() sends the request on the calling thread, reading the
 * path, header list, body and form fields from the parameters' annotations; Object methods go to
 * the base URL string. The URL passes through the interceptor before the ttnet.base.url override,
 * so the override wins. Only a method marked with t is a POST, and only a POST writes bytes, form
 * fields taking precedence over a body. A status of 400 or more becomes an IOException, which,
 * like connection errors, goes to the monitor and is rethrown.
 */
package com.bytedance.ttnet.m;

import android.net.Uri;

import com.bytedance.ttnet.TTNetInit;
import com.bytedance.ttnet.i.b_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import b.a.d.a0.g;
import b.a.d.r;
import b.a.d.y.f;
import b.a.d.y.f0;
import b.a.d.y.l;
import b.a.d.y.t;

/**
 * Stand-in for the TTNet client's service factory: e(baseUrl, service) returns a proxy that turns
 * the service's annotated methods into HTTP requests with HttpURLConnection (method, path,
 * headers, body with its content type, form fields). Each URL goes through the interceptor
 * TTNetInit was given, and its monitor hears of each success and failure.
 *
 * The system property ttnet.base.url (for example http://127.0.0.1:8080) replaces the scheme,
 * host and port of every request, so runs reach a server on this machine.
 */
public class e {
    @SuppressWarnings("unchecked")
    public static <T> T e(String baseUrl, Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(baseUrl, args);
                    }
                    return (b.a.d.b_2<Object>) () -> new r<Object>(send(baseUrl, method, args));
                });
    }

    private static String send(String baseUrl, Method method, Object[] args) throws IOException {
        String path = "";
        List<b.a.d.x.b_2> headers = null;
        g body = null;
        String form = null;
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < annotations.length; i++) {
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof f0) {
                    path = (String) args[i];
                } else if (annotation instanceof l) {
                    headers = (List<b.a.d.x.b_2>) args[i];
                } else if (annotation instanceof b.a.d.y.b_2) {
                    body = (g) args[i];
                } else if (annotation instanceof f) {
                    form = formBody((Map<String, String>) args[i], ((f) annotation).encode());
                }
            }
        }
        String url = baseUrl + path;
        if (TTNetInit.interceptor != null) {
            url = TTNetInit.interceptor.c(url, false);
        }
        url = override(url);
        long start = System.currentTimeMillis();
        b_2 info = new b_2(url);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            boolean post = method.isAnnotationPresent(t.class);
            connection.setRequestMethod(post ? "POST" : "GET");
            if (headers != null) {
                for (b.a.d.x.b_2 header : headers) {
                    connection.setRequestProperty(header.name, header.value);
                }
            }
            byte[] bytes = null;
            if (form != null) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                bytes = form.getBytes(StandardCharsets.UTF_8);
            } else if (body != null) {
                if (body.a() != null) {
                    connection.setRequestProperty("Content-Type", body.a());
                }
                bytes = body.b();
            }
            if (post && bytes != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = read(in);
            if (code >= 400) {
                throw new IOException("HTTP " + code + ": " + text);
            }
            if (TTNetInit.monitor != null) {
                TTNetInit.monitor.a(start, System.currentTimeMillis(), url, "", info);
            }
            return text;
        } catch (IOException ex) {
            if (TTNetInit.monitor != null) {
                TTNetInit.monitor.b(start, System.currentTimeMillis(), url, "", info, ex);
            }
            throw ex;
        }
    }

    private static String override(String url) {
        String base = System.getProperty("ttnet.base.url");
        if (base == null || base.isEmpty()) {
            return url;
        }
        Uri target = Uri.parse(base);
        Uri uri = Uri.parse(url);
        String authority = target.getPort() > 0 ? target.getHost() + ":" + target.getPort() : target.getHost();
        return uri.buildUpon().scheme(target.getScheme()).encodedAuthority(authority).build().toString();
    }

    private static String formBody(Map<String, String> fields, boolean encode) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encode ? URLEncoder.encode(field.getKey(), "UTF-8") : field.getKey()).append('=');
            sb.append(encode ? URLEncoder.encode(field.getValue(), "UTF-8") : field.getValue());
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
