/*
 * An ImageView built from a context alone, with nothing added.
 */
package com.garsavel.youer.video.view;

import android.content.Context;
import android.widget.ImageView;

public class UIImageView1 extends ImageView {
    public UIImageView1(Context context) {
        super(context);
    }
}
