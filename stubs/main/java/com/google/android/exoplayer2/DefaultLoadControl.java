// Stand-in for ExoPlayer r2.0.4 DefaultLoadControl: the stand-in player buffers nothing, so it holds no state.
package com.google.android.exoplayer2;

public final class DefaultLoadControl {
}
