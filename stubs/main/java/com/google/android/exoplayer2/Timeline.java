// Stand-in for ExoPlayer r2.0.4 Timeline: one window of a local file, seekable and not dynamic.
package com.google.android.exoplayer2;

public final class Timeline {
    private final long durationMs;

    Timeline(long durationMs) {
        this.durationMs = durationMs;
    }

    public int getWindowCount() {
        return 1;
    }

    public Window getWindow(int windowIndex, Window window) {
        window.isSeekable = durationMs != C.TIME_UNSET;
        window.isDynamic = false;
        return window;
    }

    public static final class Window {
        public boolean isSeekable;
        public boolean isDynamic;
    }
}
