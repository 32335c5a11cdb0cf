// Stand-in for the OkHttpUtils HTTP helper library, which no reachable registry serves: a small
// working replacement that hands every request on to okhttp3.
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.builder.GetBuilder;

/**
 * Has no getInstance or initClient, unlike the library; requests share RequestCall's client.
 */
public class OkHttpUtils {
    public static GetBuilder get() {
        return new GetBuilder();
    }
}
