package com.synerex.cyrenex.utils;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * One retriever shared by every metadata read; released when the app exits.
 */
public class FFmpegMediaMetadataRetrieverUtils {
    private static FFmpegMediaMetadataRetriever instant;

    public static synchronized FFmpegMediaMetadataRetriever sharedInstant() {
        if (instant == null) {
            instant = new FFmpegMediaMetadataRetriever();
        }
        return instant;
    }

    public static synchronized void release() {
        if (instant != null) {
            instant.release();
            instant = null;
        }
    }
}
