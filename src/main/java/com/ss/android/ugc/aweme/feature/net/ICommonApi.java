/*
 * Declares the calls that TTNetClient makes on the object com.bytedance.ttnet.m.e.e returns for a
 * base URL. Each call takes a leading integer, a path that may include a query string, a header
 * list and a sync flag. Each returns a b_2 wrapper, and TTNetClient reads the response String from
 * it with .b().a().
 */
package com.ss.android.ugc.aweme.feature.net;

import b.a.d.a0.g;
import b.a.d.y.f;
import b.a.d.y.f0;
import b.a.d.y.h;
import b.a.d.y.l;
import b.a.d.y.o;
import b.a.d.y.t;

import java.util.List;
import java.util.Map;

public interface ICommonApi {
    @h
    b.a.d.b_2<String> get(@o int ttnetApplo, @f0 String urlPath, @l List<b.a.d.x.b_2> headers, @b.a.d.y.a boolean isSync);

    @t
    b.a.d.b_2<String> postData(@o int ttnetApplo, @f0 String urlPath, @b.a.d.y.b_2 g body, @l List<b.a.d.x.b_2> headers, @b.a.d.y.a boolean isSync);

    @t
    @b.a.d.y.g
    b.a.d.b_2<String> postForm(@o int ttnetApplo, @f0 String urlPath, @f(encode = true) Map<String, String> fields, @l List<b.a.d.x.b_2> headers, @b.a.d.y.a boolean isSync);
}
