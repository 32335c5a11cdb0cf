/*
 * Checks the active network on demand. When there is none, or it is not connected, it shows a
 * dialog that either closes the activity or opens Wi-Fi settings. It returns without doing
 * anything when connected, so callers can invoke it unconditionally.
 */
package com.garsavel.youer.video;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

/**
 * 没有网络时提示：退出，或去设置网络
 */
public class WIFI_Listener {
    private final Activity activity;

    public WIFI_Listener(Activity activity) {
        this.activity = activity;
    }

    public void showYouerNoNetworkDialog() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null NetworkInfo means no active network at all. Both that and a disconnected network
        // lead to the dialog.
        if (info != null && info.isConnected()) {
            return;
        }
        final Dialog dialog = new Dialog(activity, R.style.Theme_dialog);
        dialog.setContentView(R.layout.dialog_hint);
        // Touching outside does not close the dialog, so the user must pick one of its two buttons
        // or press back.
        dialog.setCanceledOnTouchOutside(false);
        dialog.findViewById(R.id.negtive).setOnClickListener(v -> {
            dialog.dismiss();
            activity.finish();
        });
        dialog.findViewById(R.id.positive).setOnClickListener(v -> {
            dialog.dismiss();
            activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        });
        dialog.show();
    }
}
