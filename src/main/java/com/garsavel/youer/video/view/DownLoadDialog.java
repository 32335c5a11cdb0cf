/*
 * Builds a themed dialog from its own layout. Its chained setters each return the dialog, so
 * callers set image, title, message, button text, progress visibility and button count in one
 * expression before show. Both buttons forward to one listener, and the click handlers read the
 * field at click time, so the listener can be set or replaced at any point. setProgress returns
 * nothing and so ends a chain.
 */
package com.garsavel.youer.video.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garsavel.youer.video.R;

/**
 * 下载提示框：图标、标题、消息、进度条，一个或两个按钮
 */
public class DownLoadDialog extends Dialog {
    public interface OnClickBottomListener {
        void onPositiveClick();

        void onNegtiveClick();
    }

    private final ImageView image;
    private final TextView title;
    private final TextView message;
    private final ProgressBar progress;
    private final Button positive;
    private final Button negtive;
    /**
     * Stays null until set, and clicks then do nothing. Neither button dismisses the dialog; that
     * is left to the listener.
     */
    private OnClickBottomListener listener;

    public DownLoadDialog(Context context) {
        super(context, R.style.Theme_dialog);
        setContentView(R.layout.dialog_download);
        image = findViewById(R.id.image);
        title = findViewById(R.id.title);
        message = findViewById(R.id.message);
        progress = findViewById(R.id.progress);
        positive = findViewById(R.id.positive);
        negtive = findViewById(R.id.negtive);
        positive.setOnClickListener(v -> {
            if (listener != null) {
                listener.onPositiveClick();
            }
        });
        negtive.setOnClickListener(v -> {
            if (listener != null) {
                listener.onNegtiveClick();
            }
        });
    }

    public DownLoadDialog setImageResId(int resId) {
        image.setImageResource(resId);
        return this;
    }

    /**
     * 下载中显示进度条
     */
    public DownLoadDialog setDownLoad(boolean downLoad) {
        // GONE rather than INVISIBLE, so a hidden bar gives up its space in the layout.
        progress.setVisibility(downLoad ? View.VISIBLE : View.GONE);
        return this;
    }

    public DownLoadDialog setTitle(String text) {
        title.setText(text);
        return this;
    }

    public DownLoadDialog setMessage(String text) {
        message.setText(text);
        return this;
    }

    public DownLoadDialog setPositive(String text) {
        positive.setText(text);
        return this;
    }

    /**
     * 只显示一个按钮
     */
    public DownLoadDialog setSingle(boolean single) {
        // Only the second button is hidden; the positive button always stays.
        negtive.setVisibility(single ? View.GONE : View.VISIBLE);
        return this;
    }

    public DownLoadDialog setOnClickBottomListener(OnClickBottomListener listener) {
        this.listener = listener;
        return this;
    }

    public void setProgress(int value) {
        // The value is measured against the bar's maximum, which this class never changes.
        progress.setProgress(value);
    }
}
