// Stand-in for ExoPlayer r2.0.4 TrackSelections: one selection (or null) per renderer, with the selector's info.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelections<T> {
    public final T info;
    public final int length;
    private final TrackSelection[] trackSelections;

    public TrackSelections(T info, TrackSelection... trackSelections) {
        this.info = info;
        this.trackSelections = trackSelections;
        this.length = trackSelections.length;
    }

    public TrackSelection get(int index) {
        return trackSelections[index];
    }
}
