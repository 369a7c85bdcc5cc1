// Stand-in for ExoPlayer r2.0.4 MediaSource.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

import java.io.IOException;
import java.util.List;

public interface MediaSource {
    /**
     * Stand-in for preparing the source on the player's loader: reads the media, adds the format of each
     * of its tracks to {@code formats} and returns its duration in ms (C.TIME_UNSET if unknown).
     */
    long prepareSource(List<Format> formats) throws IOException;
}
