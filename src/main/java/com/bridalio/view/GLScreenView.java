package com.bridalio.view;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.widget.RelativeLayout;

import com.bridalio.core.Constants;
import com.bridalio.engine.PlayEngine;
import com.bridalio.engine.StreamInfo;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Software+ decoding: the engine draws its decoded frames with OpenGL ES 2 on this view's render
 * thread (initGLView when the surface gets its size, nextGLFrame for every frame). Like the other
 * screens, sizes are computed against the port given at construction.
 */
public class GLScreenView extends GLSurfaceView implements GLSurfaceView.Renderer, Screen, Constants {
	int widthPort;
	int heightPort;
	LiveStreamPlayer liveStreamPlayer;

	public GLScreenView(Activity activity, int widthPort, int heightPort, LiveStreamPlayer liveStreamPlayer) {
		super(activity);
		this.widthPort = widthPort;
		this.heightPort = heightPort;
		this.liveStreamPlayer = liveStreamPlayer;
		setEGLContextClientVersion(2);
		setRenderer(this);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		PlayEngine.initGLView(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		PlayEngine.nextGLFrame();
	}

	/**
	 * 0 stretches to the port, 1 scales by the larger ratio (crop), 2 by the smaller (fit); the view
	 * is centered, so a cropped picture overflows the port equally on both sides.
	 */
	@Override
	public void adjustScreenSize(int viewType) {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		if (viewType == ADJUST_CROP || viewType == ADJUST_FIT_TO_SCREEN) {
			StreamInfo info = liveStreamPlayer.getStreamInfo();
			float scaleWidth = ((float) widthPort) / ((float) info.widthVideo);
			float scaleHeight = ((float) heightPort) / ((float) info.heightVideo);
			float scale = viewType == ADJUST_CROP ? Math.max(scaleWidth, scaleHeight) : Math.min(scaleWidth, scaleHeight);
			layoutParams = new RelativeLayout.LayoutParams((int) (info.widthVideo * scale),
					(int) (info.heightVideo * scale));
		}
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		setLayoutParams(layoutParams);
	}
}
