// Stand-in for ExoPlayer r2.0.4 MediaCodecUtil: only the decoder query error type the app inspects.
package com.google.android.exoplayer2.mediacodec;

public final class MediaCodecUtil {
    public static class DecoderQueryException extends Exception {
    }
}
