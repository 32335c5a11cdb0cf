// Stand-in for the ExoPlayer video engine, which no reachable registry serves; it decodes nothing.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public class ExoPlayerFactory {
    public static SimpleExoPlayer newSimpleInstance(DefaultRenderersFactory renderersFactory,
                                                    DefaultTrackSelector trackSelector,
                                                    DefaultLoadControl loadControl) {
        // All arguments are ignored; ExoPlayer builds the player from them.
        return new SimpleExoPlayer();
    }
}
