/*
 * Holds stream details that PlayEngine fills in; duration is in milliseconds, converted from
 * seconds there.
 */
package com.bridalio.engine;

import java.io.Serializable;

public class StreamInfo implements Serializable{
	public int duration = 0;
	public int bit_rate = 0;
	public String videoCodec = null;
	public String audioCodec = null;
	public int widthVideo = 0;
	public int heightVideo = 0;
	public int frameRate;
	public int channels;
	public int samplerate;
}
