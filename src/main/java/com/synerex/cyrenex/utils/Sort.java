/*
 * Sorts media lists in place through one lazily created Sort, either by play history or by file
 * name.
 */
package com.synerex.cyrenex.utils;

import com.synerex.cyrenex.core.MediaItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Sort {
    private static Sort instant;

    public static Sort getInstant() {
        if (instant == null) instant = new Sort();
        return instant;
    }

    /** Sorts in place and returns the list: mode 0 most recently played first, 1 by name. */
    public <T extends MediaItem> List<T> sortVideo(List<T> list, int mode) {
        // Any mode other than 0 sorts by name, ignoring case.
        Collections.sort(list, mode == 0 ? new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem a, MediaItem b) {
                // Comparing b to a puts the larger history index first; Long.compare avoids the
                // overflow a subtraction could hit.
                return Long.compare(b.getHistoryIndex(), a.getHistoryIndex());
            }
        } : new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem a, MediaItem b) {
                return a.getFileName().compareToIgnoreCase(b.getFileName());
            }
        });
        return list;
    }
}
