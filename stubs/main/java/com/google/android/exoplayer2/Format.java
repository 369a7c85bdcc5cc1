// Stand-in for ExoPlayer r2.0.4 Format: the facts of one track.
package com.google.android.exoplayer2;

public final class Format {
    public static final int NO_VALUE = -1;

    public final String id;
    public final String sampleMimeType;
    public final String codecs;
    public final int bitrate;
    public final int width;
    public final int height;
    public final float frameRate;
    public final int channelCount;
    public final int sampleRate;
    public final String language;

    public Format(String id, String sampleMimeType, String codecs, int bitrate, int width, int height,
                  float frameRate, int channelCount, int sampleRate, String language) {
        this.id = id;
        this.sampleMimeType = sampleMimeType;
        this.codecs = codecs;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.language = language;
    }

    /** drmInitData is taken as an Object: the stand-in has no DRM. */
    public static Format createTextSampleFormat(String id, String sampleMimeType, String codecs, int bitrate,
                                                int selectionFlags, String language, Object drmInitData) {
        // selectionFlags is dropped, since this Format keeps no selection flags, unlike
        // ExoPlayer's, which stores them.
        return new Format(id, sampleMimeType, codecs, bitrate, NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE,
                language);
    }
}
