// Stand-in for the ExoPlayer video engine, which no reachable registry serves; it decodes nothing.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
    /**
     * Context ignored; ExoPlayer uses it to build renderers.
     */
    public DefaultRenderersFactory(Context context) {
    }
}
