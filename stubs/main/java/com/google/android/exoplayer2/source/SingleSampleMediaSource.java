// Stand-in for ExoPlayer r2.0.4 SingleSampleMediaSource: one sample file (a subtitle) with a given format.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

public final class SingleSampleMediaSource implements MediaSource {
    private final Uri uri;
    private final Format format;
    private final long durationUs;

    public SingleSampleMediaSource(Uri uri, DataSource.Factory dataSourceFactory, Format format, long durationUs) {
        // dataSourceFactory is ignored, and the Uri is read as a local path.
        this.uri = uri;
        this.format = format;
        this.durationUs = durationUs;
    }

    @Override
    public long prepareSource(List<Format> formats) throws IOException {
        new RandomAccessFile(uri.getPath(), "r").close();
        formats.add(format);
        return durationUs == C.TIME_UNSET ? C.TIME_UNSET : durationUs / 1000;
    }
}
