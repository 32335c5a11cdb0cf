/*
 * A GridLayoutManager with the given column count, the default vertical orientation and no added
 * behaviour.
 */
package com.garsavel.youer.video.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

public class FocusGridLayoutManager extends GridLayoutManager {
    public FocusGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
