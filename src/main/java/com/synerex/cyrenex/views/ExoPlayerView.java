package com.synerex.cyrenex.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.SubtitleView;

/**
 * The player's video surface and subtitle layer. The surface is laid out by the resize mode from the
 * player's video size: best fit inside the view, stretched over it, or cropped to fill it.
 */
public class ExoPlayerView extends FrameLayout implements SimpleExoPlayer.VideoListener {
    private static final String[] RESIZE_MODE_NAMES = {"Best Fit", "Stretch", "Crop"};
    private static final int RESIZE_MODE_FIT = 0;
    private static final int RESIZE_MODE_STRETCH = 1;

    private final View surfaceView;
    private final SubtitleView subtitleLayout;
    private boolean useController = true;
    private int resizeMode = RESIZE_MODE_FIT;
    private float videoAspectRatio;

    public ExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new View(context);
        surfaceView.setBackgroundColor(Color.DKGRAY);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        subtitleLayout = new SubtitleView(context);
        subtitleLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(subtitleLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
    }

    /** Without its own controller the view leaves taps to its parent. */
    public void setUseController(boolean useController) {
        this.useController = useController;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return useController;
    }

    public SubtitleView getSubtitleLayout() {
        return subtitleLayout;
    }

    public void setPlayer(SimpleExoPlayer player) {
        player.setVideoListener(this);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        videoAspectRatio = height == 0 ? 0 : width * pixelWidthHeightRatio / height;
        requestLayout();
    }

    public void setResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
        requestLayout();
    }

    public int nextResizeMode() {
        return (resizeMode + 1) % RESIZE_MODE_NAMES.length;
    }

    public String getResizeModeStr() {
        return RESIZE_MODE_NAMES[resizeMode];
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left, height = bottom - top;
        if (videoAspectRatio > 0 && height > 0 && resizeMode != RESIZE_MODE_STRETCH) {
            // Best fit matches the side that keeps the whole frame inside; crop the side that fills the view.
            boolean matchWidth = (videoAspectRatio > (float) width / height) == (resizeMode == RESIZE_MODE_FIT);
            int w = matchWidth ? width : Math.round(height * videoAspectRatio);
            int h = matchWidth ? Math.round(width / videoAspectRatio) : height;
            surfaceView.layout((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
        }
    }
}
