// Stand-in for OkHttpUtils' GET builder: collects the url, headers and tag of one request.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import okhttp3.Request;

/**
 * Lacks the library's id() and params(), so query values must already be in the url.
 */
public class GetBuilder {
    private final Request.Builder builder = new Request.Builder();

    public GetBuilder url(String url) {
        builder.url(url);
        return this;
    }

    /** A header without a value (no token yet) is left out of the request. */
    public GetBuilder addHeader(String key, String value) {
        if (value != null) {
            builder.addHeader(key, value);
        }
        return this;
    }

    public GetBuilder tag(Object tag) {
        builder.tag(tag);
        return this;
    }

    public RequestCall build() {
        return new RequestCall(builder.build());
    }
}
