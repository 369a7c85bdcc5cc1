// Stand-in for ExoPlayer r2.0.4 MediaCodecRenderer: only the decoder error type the app inspects (the stand-in decodes nothing).
package com.google.android.exoplayer2.mediacodec;

public abstract class MediaCodecRenderer {
    public static class DecoderInitializationException extends Exception {
        public String mimeType;
        public boolean secureDecoderRequired;
        public String decoderName;
    }
}
