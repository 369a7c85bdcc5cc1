/*
 * Declares the view calls a video surface offers the player: visibility, touch, keep-awake, layout
 * parameters and scaling by mode.
 */
package com.bridalio.view;

import android.view.View;
import android.view.ViewGroup;

public interface Screen {
	public void setVisibility(int visibility);
	public void setOnTouchListener(View.OnTouchListener onTouchListener);
	public void setKeepScreenOn(boolean keepScreenOn);
	public ViewGroup.LayoutParams getLayoutParams();
	public void setLayoutParams(ViewGroup.LayoutParams params);
	public void adjustScreenSize(int mode);
}
