/*
 * Both methods read Settings.System through the caller's ContentResolver. DemoApplication sends
 * the series value at login and keeps the custom value.
 */
package com.garsavel.youer.video.util;

import android.content.Context;
import android.provider.Settings;

/**
 * 读取设备同步的机型信息，没有时为 null
 */
public class ControlSyncInfo {
    public static String getCustomISBN(Context context) {
        return Settings.System.getString(context.getContentResolver(), "custom_isbn");
    }

    public static String getSeriesISBN(Context context) {
        return Settings.System.getString(context.getContentResolver(), "series_isbn");
    }
}
