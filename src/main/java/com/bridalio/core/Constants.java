/*
 * Groups the integer codes for engine states, screen adjustment modes and decoding types, which
 * PlayEngine implements so that it can use them unqualified.
 */
package com.bridalio.core;

public interface Constants {
	public static final int ENGINE_IDLE = 0;
	/**
	 * The state ordering is idle, connecting, playing, stopping, and PlayEngine's engineState
	 * holds one of these values.
	 */
	public static final int ENGINE_CONNECTING = 1;
	public static final int ENGINE_PLAYING = 2;
	public static final int ENGINE_STOPPING = 3;
	public static final int ADJUST_FULL_SCREEN = 0;
	public static final int ADJUST_CROP = 1;
	public static final int ADJUST_FIT_TO_SCREEN = 2;
	public static final int DECODING_HARDWARE = 0;
	public static final int DECODING_SOFTWARE_PLUS = 1;
	public static final int DECODING_SOFTWARE = 2;
}
