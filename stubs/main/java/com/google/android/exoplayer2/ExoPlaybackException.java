// Stand-in for ExoPlayer r2.0.4 ExoPlaybackException: the error the stand-in player reports to onPlayerError.
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {
    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;

    public final int type;

    private ExoPlaybackException(int type, Throwable cause) {
        super(cause.getMessage(), cause);
        this.type = type;
    }

    static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(TYPE_SOURCE, cause);
    }

    /** The renderer's exception; only for {@link #TYPE_RENDERER}. */
    public Exception getRendererException() {
        return (Exception) getCause();
    }
}
