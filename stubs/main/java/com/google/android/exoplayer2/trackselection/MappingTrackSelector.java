// Stand-in for ExoPlayer r2.0.4 MappingTrackSelector: maps track groups to renderers and applies overrides and disabled renderers.
package com.google.android.exoplayer2.trackselection;

import android.os.Handler;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class MappingTrackSelector extends TrackSelector<MappingTrackSelector.MappedTrackInfo> {
    private final TrackSelection.Factory trackSelectionFactory;
    private final SparseArray<SelectionOverride> overrides = new SparseArray<>();
    private final SparseBooleanArray rendererDisabledFlags = new SparseBooleanArray();

    protected MappingTrackSelector(Handler eventHandler, TrackSelection.Factory trackSelectionFactory) {
        super(eventHandler);
        this.trackSelectionFactory = trackSelectionFactory;
    }

    public final void setRendererDisabled(int rendererIndex, boolean disabled) {
        rendererDisabledFlags.put(rendererIndex, disabled);
        invalidate();
    }

    public final boolean getRendererDisabled(int rendererIndex) {
        return rendererDisabledFlags.get(rendererIndex);
    }

    public final void setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
        // The groups argument is ignored, so an override applies to whatever groups the renderer
        // later gets (if its group index fits). ExoPlayer instead keys each override by renderer
        // and track group array.
        overrides.put(rendererIndex, override);
        invalidate();
    }

    /**
     * Called by the player: {@code groups[r]} are the track groups of renderer r, {@code supported[r][g]} whether
     * that renderer can play group g. Each enabled renderer plays its override, else its first playable group.
     */
    public final TrackSelections<MappedTrackInfo> selectTracks(int[] rendererTypes, TrackGroupArray[] groups,
                                                                boolean[][] supported) {
        TrackSelection[] selections = new TrackSelection[groups.length];
        for (int r = 0; r < groups.length; r++) {
            SelectionOverride override = overrides.get(r);
            if (getRendererDisabled(r)) {
                continue;
            } else if (override != null && override.groupIndex < groups[r].length) {
                selections[r] = override.factory.createTrackSelection(groups[r].get(override.groupIndex),
                        override.tracks);
            } else {
                // Track 0 of the first playable group is taken here. ExoPlayer leaves this choice
                // to the subclass, which weighs each track's support and preferences.
                for (int g = 0; g < groups[r].length && selections[r] == null; g++) {
                    if (supported[r][g]) {
                        selections[r] = trackSelectionFactory.createTrackSelection(groups[r].get(g), 0);
                    }
                }
            }
        }
        return new TrackSelections<>(new MappedTrackInfo(rendererTypes, groups, supported), selections);
    }

    public static final class MappedTrackInfo {
        private final int[] rendererTypes;
        private final TrackGroupArray[] trackGroups;
        private final boolean[][] supported;

        MappedTrackInfo(int[] rendererTypes, TrackGroupArray[] trackGroups, boolean[][] supported) {
            this.rendererTypes = rendererTypes;
            this.trackGroups = trackGroups;
            this.supported = supported;
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return trackGroups[rendererIndex];
        }

        /** True if there are tracks of the type and no renderer can play any of them. */
        public boolean hasOnlyUnplayableTracks(int trackType) {
            boolean found = false;
            for (int r = 0; r < rendererTypes.length; r++) {
                for (int g = 0; rendererTypes[r] == trackType && g < supported[r].length; g++) {
                    if (supported[r][g]) {
                        return false;
                    }
                    found = true;
                }
            }
            return found;
        }
    }

    public static final class SelectionOverride {
        public final TrackSelection.Factory factory;
        public final int groupIndex;
        public final int[] tracks;

        public SelectionOverride(TrackSelection.Factory factory, int groupIndex, int... tracks) {
            this.factory = factory;
            this.groupIndex = groupIndex;
            this.tracks = tracks;
        }
    }
}
