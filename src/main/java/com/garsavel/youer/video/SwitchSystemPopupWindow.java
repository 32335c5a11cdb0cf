/*
 * Popup with two choices that reports 1 for the first view and 2 for any other to its callback,
 * then closes itself. The constructor inflates its own layout and wires both views.
 * setOneBackOption hides the second choice and is called before showing.
 */
package com.garsavel.youer.video;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 切换系统的弹窗：两个选项，点选后回调 setMode(1) 或 setMode(2) 并关闭
 */
public class SwitchSystemPopupWindow extends PopupWindow implements View.OnClickListener {
    public interface onCallback {
        void setMode(int mode);
    }

    private onCallback callback;

    public SwitchSystemPopupWindow(Context context) {
        // The final true makes the window focusable, so it takes key input while it is shown.
        super(LayoutInflater.from(context).inflate(R.layout.popup_switch_system, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        getContentView().findViewById(R.id.mode1).setOnClickListener(this);
        getContentView().findViewById(R.id.mode2).setOnClickListener(this);
    }

    /**
     * 只留第一个选项
     */
    public void setOneBackOption() {
        getContentView().findViewById(R.id.mode2).setVisibility(View.GONE);
    }

    public void setCallback(onCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        if (callback != null) {
            // Any id other than mode1 maps to 2. The window closes even when no callback is set.
            callback.setMode(v.getId() == R.id.mode1 ? 1 : 2);
        }
        dismiss();
    }
}
