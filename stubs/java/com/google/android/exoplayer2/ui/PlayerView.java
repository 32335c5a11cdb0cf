// Stand-in for the ExoPlayer video engine, which no reachable registry serves; it decodes nothing.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

/** An empty frame where the video would be drawn. */
public class PlayerView extends FrameLayout {
    private Player player;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only keeps the player; ExoPlayer's view renders its video.
     */
    public void setPlayer(Player player) {
        this.player = player;
    }
}
