// Stand-in for ExoPlayer r2.0.4 ExtractorsFactory: the stand-in reads media facts through FFmpegMediaMetadataRetriever instead.
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
