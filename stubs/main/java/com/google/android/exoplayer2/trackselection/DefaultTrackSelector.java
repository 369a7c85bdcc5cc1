// Stand-in for ExoPlayer r2.0.4 DefaultTrackSelector.
package com.google.android.exoplayer2.trackselection;

import android.os.Handler;

public final class DefaultTrackSelector extends MappingTrackSelector {
    public DefaultTrackSelector(Handler eventHandler, TrackSelection.Factory adaptiveVideoTrackSelectionFactory) {
        // No language or size preferences are applied here, unlike ExoPlayer's.
        super(eventHandler, adaptiveVideoTrackSelectionFactory);
    }
}
