// Stand-in for ExoPlayer r2.0.4 AdaptiveVideoTrackSelection: nothing is streamed, so it keeps the first of its tracks.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class AdaptiveVideoTrackSelection implements TrackSelection {
    private final TrackGroup group;
    private final int[] tracks;

    private AdaptiveVideoTrackSelection(TrackGroup group, int[] tracks) {
        this.group = group;
        this.tracks = tracks;
    }

    @Override
    public TrackGroup getTrackGroup() {
        return group;
    }

    @Override
    public int getSelectedIndexInTrackGroup() {
        // This is always the first given track, whereas ExoPlayer switches among the tracks by
        // measured bandwidth.
        return tracks[0];
    }

    public static final class Factory implements TrackSelection.Factory {
        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }

        @Override
        public TrackSelection createTrackSelection(TrackGroup group, int... tracks) {
            return new AdaptiveVideoTrackSelection(group, tracks);
        }
    }
}
