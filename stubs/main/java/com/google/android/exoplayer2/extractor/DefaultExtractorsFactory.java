// Stand-in for ExoPlayer r2.0.4 DefaultExtractorsFactory.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
