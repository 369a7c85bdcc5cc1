// Stand-in for ExoPlayer r2.0.4 SubtitleView: a text view styled as the captions would be (the stand-in renders no cues).
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.widget.TextView;

import com.google.android.exoplayer2.text.CaptionStyleCompat;

public final class SubtitleView extends TextView {
    public SubtitleView(Context context) {
        super(context);
    }

    public void setStyle(CaptionStyleCompat style) {
        setTextColor(style.foregroundColor);
        setBackgroundColor(style.backgroundColor);
        setTypeface(style.typeface);
        setShadowLayer(style.edgeType == CaptionStyleCompat.EDGE_TYPE_OUTLINE ? 2f : 0f, 0, 0, style.edgeColor);
    }
}
