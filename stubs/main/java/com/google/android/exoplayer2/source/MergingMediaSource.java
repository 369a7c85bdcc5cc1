// Stand-in for ExoPlayer r2.0.4 MergingMediaSource: the tracks of all its sources, the timeline of the first.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

import java.io.IOException;
import java.util.List;

public final class MergingMediaSource implements MediaSource {
    private final MediaSource[] mediaSources;

    public MergingMediaSource(MediaSource... mediaSources) {
        this.mediaSources = mediaSources;
    }

    @Override
    public long prepareSource(List<Format> formats) throws IOException {
        long durationMs = mediaSources[0].prepareSource(formats);
        for (int i = 1; i < mediaSources.length; i++) {
            mediaSources[i].prepareSource(formats);
        }
        return durationMs;
    }
}
