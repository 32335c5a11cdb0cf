// Stand-in for the device platform's licence service, which can't be had here. It always refuses:
// start() answers onError(false) and it gives no ISBN, series or certificate.
package com.jht.engine.platsign;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public class PlatSignatureWrapper {
    public interface OnVerify {
        void onError(boolean isEnabled);
    }

    public PlatSignatureWrapper(Context context) {
    }

    public void start(OnVerify onVerify) {
        onVerify.onError(false);
    }

    public String getCustomIsbn() {
        return null;
    }

    public String getSeries() {
        return null;
    }

    public String getCertification() {
        return null;
    }

    public void release() {
    }

    /** A one-button dialog that can't be cancelled; the button runs the Runnable. */
    public static void showDialog(Activity activity, String title, String message, String button,
                                  final Runnable onButton) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(button, (dialog, which) -> onButton.run())
                .show();
    }
}
