// Stand-in for ExoPlayer r2.0.4 DataSource: the stand-in sources open local files themselves.
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    interface Factory {
    }
}
