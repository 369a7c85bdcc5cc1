// Stand-in for ExoPlayer r2.0.4 ExoPlayerFactory.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

public final class ExoPlayerFactory {
    public static SimpleExoPlayer newSimpleInstance(Context context, MappingTrackSelector trackSelector,
                                                    DefaultLoadControl loadControl) {
        // Ignores context and loadControl, which ExoPlayer uses to build its renderers.
        return new SimpleExoPlayer(trackSelector);
    }
}
