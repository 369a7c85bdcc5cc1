// Stand-in for ExoPlayer r2.0.4 DefaultDataSourceFactory: the stand-in sources open local files themselves.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    public DefaultDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter listener) {
    }
}
