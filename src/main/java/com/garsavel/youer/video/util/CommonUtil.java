/*
 * Turns a Base64 string from the server back into UTF-8 text; play addresses pass through here.
 */
package com.garsavel.youer.video.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class CommonUtil {
    /**
     * 接口返回的文件地址是 UTF-8 地址的 Base64 编码，还原成地址
     */
    public static String decryptUrl(String url) throws UnsupportedEncodingException {
        return new String(Base64.decode(url, Base64.DEFAULT), "UTF-8");
    }
}
