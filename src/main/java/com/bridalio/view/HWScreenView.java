/*
 * Holds a single SurfaceView for hardware-decoded video and resizes it to the video's aspect
 * inside a fixed port size. The port width and height come from the constructor and are not
 * re-measured, while the video size is read from the owning LiveStreamPlayer's stream info each
 * time adjustScreenSize runs. The caller chooses the sizing mode: stretch to fill, crop to cover,
 * or fit inside.
 */
package com.bridalio.view;

import android.content.Context;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.bridalio.core.Constants;
import com.bridalio.engine.PlayEngine;

public class HWScreenView extends RelativeLayout implements Screen,Constants{
	int widthPort;
	int heightPort;
	public SurfaceView surface; // video surface
	LiveStreamPlayer liveStreamPlayer;

	String tag = HWScreenView.class.getSimpleName();

	public HWScreenView(Context context,int widthPort,int heightPort,LiveStreamPlayer liveStreamPlayer) {
		super(context);
		this.widthPort  =widthPort;
		this.heightPort = heightPort;
		this.liveStreamPlayer = liveStreamPlayer;
		// The surface starts filling the whole layout and keeps that size until adjustScreenSize
		// gives it new layout params.
		this.surface = new SurfaceView(context);
		addView(surface, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}
	private PlayEngine getEngine(){
		return liveStreamPlayer.getEngine();
	}

	public void changeScreenSize(int width, int height) {
		
	}
	
	/**
	 * Fields rather than locals, so they keep the size and margins from the last crop or fit call.
	 */
	int width_surface, height_surface, left_margin, top_margin;
	@Override
	public void adjustScreenSize(int viewType) {
		// Requires the player's stream info to be set already; updateVideoInfo stores it before
		// asking for a resize.
		int widthVideo = liveStreamPlayer.getStreamInfo().widthVideo;
		int heightVideo = liveStreamPlayer.getStreamInfo().heightVideo;
		
		int widthScreen = widthPort;
		int heightScreen = heightPort;
		RelativeLayout.LayoutParams layoutParams = null;
		if (viewType == ADJUST_FULL_SCREEN) {
			layoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			surface.setLayoutParams(layoutParams);
		} else if (viewType == ADJUST_CROP) {
			float scaleWidth = ((float) widthScreen)
					/ ((float) widthVideo);
			float scaleHeight = ((float) heightScreen)
					/ ((float) heightVideo);
			// Crop scales by the larger ratio so the video covers the port. Example: port 1280x720
			// and video 640x480 give 2.0 and 1.5, so the surface is 1280x960 with top margin
			// (720-960)/2 = -120, overflowing equally above and below.
			if (scaleWidth >= scaleHeight) {// adjust size theo chiều cao
				width_surface = widthScreen;
				height_surface = (int) (heightVideo * scaleWidth);
				left_margin = 0;
				top_margin = (heightScreen - height_surface) / 2;
				layoutParams = new RelativeLayout.LayoutParams(
						width_surface, height_surface);
				layoutParams.topMargin = top_margin;
				layoutParams.leftMargin = left_margin;
				layoutParams.bottomMargin = top_margin;
			} else {
				height_surface = heightScreen;
				width_surface = (int) (widthVideo * scaleHeight);
				left_margin = (widthScreen - width_surface) / 2;
				top_margin = 0;
				layoutParams = new RelativeLayout.LayoutParams(
						width_surface, height_surface);
				layoutParams.topMargin = top_margin;
				layoutParams.leftMargin = left_margin;
				layoutParams.rightMargin = left_margin;
			}

			surface.setLayoutParams(layoutParams);
		} else if (viewType == ADJUST_FIT_TO_SCREEN) {
			float scaleWidth = ((float) widthScreen)
					/ ((float) widthVideo);
			float scaleHeight = ((float) heightScreen)
					/ ((float) heightVideo);
			// Fit scales by the smaller ratio so the whole frame stays visible. With the same
			// 1280x720 port and 640x480 video, the height becomes 720 and the width 640*1.5 = 960,
			// centred by the rule below.
			if (scaleWidth <= scaleHeight) {// adjust size theo chiều rông
				width_surface = widthScreen;
				height_surface = (int) (heightVideo * scaleWidth);
			} else {
				height_surface = heightScreen;
				width_surface = (int) (widthVideo * scaleHeight);
			}
			layoutParams = new RelativeLayout.LayoutParams(
					width_surface, height_surface);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			surface.setLayoutParams(layoutParams);
		}
	}
	@Override
	public void setVisibility(int visibility) {
		// The inner surface is hidden or shown together with this layout.
		surface.setVisibility(visibility);
		super.setVisibility(visibility);
	}
}
