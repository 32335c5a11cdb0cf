// Stand-in for the ExoPlayer video engine, which no reachable registry serves; it decodes nothing.
package com.google.android.exoplayer2;

/**
 * Empty, unlike ExoPlayer's Timeline, which describes windows and periods.
 */
public class Timeline {
}
