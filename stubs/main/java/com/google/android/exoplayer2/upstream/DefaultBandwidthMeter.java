// Stand-in for ExoPlayer r2.0.4 DefaultBandwidthMeter: nothing is downloaded, so nothing is measured.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
