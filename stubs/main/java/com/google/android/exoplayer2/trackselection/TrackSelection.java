// Stand-in for ExoPlayer r2.0.4 TrackSelection: the track a renderer plays out of one group.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;

public interface TrackSelection {
    interface Factory {
        TrackSelection createTrackSelection(TrackGroup group, int... tracks);
    }

    TrackGroup getTrackGroup();

    int getSelectedIndexInTrackGroup();
}
