/*
 * Builds a single-choice dialog for one renderer of an ExoPlayer MappingTrackSelector: entry 0 is
 * Disable, followed by one entry for each track of every track group. The selector's current
 * selection decides which entry starts checked. A click writes back either the disabled flag or a
 * SelectionOverride for the chosen group and track. Every override is built with the factory given
 * to the constructor.
 */
package com.synerex.cyrenex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the tracks of one renderer in a dialog: "Disable" turns the renderer off, a track is played through a
 * selection override.
 */
public class TrackSelectionHelper {
    /**
     * Source of the current selection, and target of the disable flag and the overrides set from
     * the dialog.
     */
    private final MappingTrackSelector selector;
    private final TrackSelection.Factory adaptiveVideoTrackSelectionFactory;

    public TrackSelectionHelper(MappingTrackSelector selector, TrackSelection.Factory adaptiveVideoTrackSelectionFactory) {
        this.selector = selector;
        this.adaptiveVideoTrackSelectionFactory = adaptiveVideoTrackSelectionFactory;
    }

    /**
     * A renderer index of C.INDEX_UNSET (the file has no track of that kind) shows "No track".
     */
    public void showSelectionDialog(Activity activity, CharSequence title, MappingTrackSelector.MappedTrackInfo trackInfo,
                                    final int rendererIndex) {
        // The empty array keeps getTrackGroups from being called with C.INDEX_UNSET and leads to
        // the No track message.
        final TrackGroupArray groups = rendererIndex == C.INDEX_UNSET ? new TrackGroupArray()
                : trackInfo.getTrackGroups(rendererIndex);
        // tracks.get(k) holds {group, track} for label k + 1, because label 0 is Disable; onClick
        // undoes this offset with which - 1.
        final List<int[]> tracks = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        labels.add("Disable");
        // Left null when there are no groups, so getCurrentSelections is never indexed with
        // C.INDEX_UNSET.
        TrackSelection current = groups.length == 0 ? null : selector.getCurrentSelections().get(rendererIndex);
        // Stays 0, which checks Disable, unless the current selection is found below while the
        // renderer is enabled.
        int checked = 0;
        for (int g = 0; g < groups.length; g++) {
            TrackGroup group = groups.get(g);
            for (int t = 0; t < group.length; t++) {
                if (current != null && current.getTrackGroup() == group && current.getSelectedIndexInTrackGroup() == t
                        && !selector.getRendererDisabled(rendererIndex)) {
                    // labels.size() before the add is the index this track's label is about to
                    // get, for example 1 for the first track.
                    checked = labels.size();
                }
                tracks.add(new int[]{g, t});
                labels.add(label(group.getFormat(t)));
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title);
        if (tracks.isEmpty()) {
            builder.setMessage("No track");
        } else {
            builder.setSingleChoiceItems(labels.toArray(new String[0]), checked, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        selector.setRendererDisabled(rendererIndex, true);
                    } else {
                        int[] track = tracks.get(which - 1);
                        // The override is set before the renderer is enabled, so a renderer turned
                        // off by an earlier Disable comes back playing the chosen track.
                        selector.setSelectionOverride(rendererIndex, groups,
                                new MappingTrackSelector.SelectionOverride(adaptiveVideoTrackSelectionFactory, track[0], track[1]));
                        selector.setRendererDisabled(rendererIndex, false);
                    }
                    dialog.dismiss();
                }
            });
        }
        builder.create().show();
    }

    /**
     * "1280 x 720, h264" for video, "aac, 2 ch, 44100 Hz" for audio, the language (else the id) for text.
     */
    private static String label(Format format) {
        // A width marks a video format and a channel count an audio one; a format with neither is
        // labelled as text.
        if (format.width != Format.NO_VALUE) {
            return format.width + " x " + format.height + ", " + format.codecs;
        } else if (format.channelCount != Format.NO_VALUE) {
            return format.codecs + ", " + format.channelCount + " ch, " + format.sampleRate + " Hz";
        }
        return format.language != null ? format.language : format.id;
    }
}
