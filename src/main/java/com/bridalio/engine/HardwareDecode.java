/*
 * Feeds compressed audio and video into Android MediaCodec decoders, rendering video frames
 * straight onto a SurfaceView's surface and writing decoded audio into an AudioTrack. videoDecode
 * and audioDecode each build their decoder lazily on first use, then queue one input buffer and
 * take at most one output buffer per call. The SurfaceHolder callbacks keep the static
 * bSurfaceAvailable flag current, and surfaceCreated discards the video decoder so the next
 * videoDecode rebuilds it on the new surface. stopHardwareDecode releases both decoders, and
 * because every decode, reconfigure and stop method is synchronized, they never interleave on one
 * instance.
 */
package com.bridalio.engine;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bridalio.utils.CLog;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class HardwareDecode implements SurfaceHolder.Callback {
	String tag = HardwareDecode.class.getSimpleName();
	MediaCodec videoCodec = null;
	ByteBuffer[] inputBuffers = null;
	MediaFormat videoFormat = null;
	MediaCodec.BufferInfo info = null;
	/**
	 * Timeout in microseconds for dequeue calls, so 10000 is 10 ms.
	 */
	int kTimeOutUs = 10000;
	/**
	 * Both flags are static, so they are shared across every HardwareDecode instance rather than
	 * being per decoder.
	 */
	public static boolean bStop = false;
	public static boolean bSurfaceAvailable = false;
	public static final int ERROR_NO_OUTPUT_FROM_DECODER = 0;
	public static final int ERROR_DECODE_EXCEPTION = 1;
	public static final int ERROR_DECODE_NO_SURFACE = 2;
	public static final int ERROR_DECODE_AUDIO_TIMEOUT = 3;
	public static final int ERROR_OTHER = 4;
	public static final int ERROR_NONE = 5;
	public static final int ERROR_ILLEGALSTATE = 6;
	boolean bPause = true;
	MediaCodec audioCodec = null;
	MediaFormat audioFormat = null;
	ByteBuffer[] inputBuffersAudio = null;
	ByteBuffer[] outputBuffersAudio = null;
	MediaCodec.BufferInfo infoAudio = null;
	private PlayEngine engine;
	/**
	 * Kept so the input wait loop in videoDecode can stop once the engine leaves ENGINE_PLAYING.
	 */
	public HardwareDecode(PlayEngine engine){
		this.engine = engine;
	}
	public synchronized int videoDecode(Object data, Object keyFrame, String mimeType, int width, int height, SurfaceView sf,long pts)
			throws Exception {
		// The two surface checks below return this value; any later path overwrites it.
		int _iReturn = ERROR_DECODE_NO_SURFACE;

		// With a decoder already built, a null view is still accepted because the surface was
		// bound at configure time.
		if (videoCodec == null && sf == null) {
			return _iReturn;
		}
		if (!bSurfaceAvailable) {
			return _iReturn;
		}
		if (bStop) {
			return ERROR_OTHER;
		}
		_iReturn = ERROR_OTHER;
		byte[] _buff = (byte[]) data;
		byte[] csd0 = (byte[]) keyFrame;
		// The decoder is only created when both the frame and the key frame are present; without
		// them and with no decoder yet, the try block below hits a null decoder and the call
		// returns ERROR_DECODE_EXCEPTION.
		if (this.videoCodec == null && _buff != null && csd0 != null) {
			videoFormat = MediaFormat.createVideoFormat(mimeType, width,
					height);
			if (csd0 != null) {
				videoFormat.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
			}
			videoCodec = MediaCodec.createDecoderByType(mimeType);
			// If configure fails with IllegalStateException, the decoder is released and dropped and
			// the call returns ERROR_ILLEGALSTATE.
			_iReturn = ERROR_ILLEGALSTATE;
			try {
				// sf is non-null here, since a null view with no decoder returned at the top.
				videoCodec.configure(videoFormat, sf.getHolder().getSurface(),
						null, 0);
			} catch (IllegalStateException e) {
				videoCodec.release();
				videoCodec = null;
				return _iReturn;
			}
			// getName needs API 18, so it is only logged from that level up.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
				CLog.i(tag, "VideoCodecName:" + videoCodec.getName());
			videoCodec.start();
			// Before API 21 the input buffers are fetched once as an array indexed by inIndex;
			// from API 21 each buffer is fetched per index below.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				inputBuffers = videoCodec.getInputBuffers();
			}
			info = new MediaCodec.BufferInfo();
		}
		try {
			int inIndex = -1;
			_iReturn = ERROR_NONE;
			inIndex = videoCodec.dequeueInputBuffer(kTimeOutUs);
			// Drain output while waiting for a free input buffer
			while (inIndex < 0) {
				dequeueOutputBuffer();
				// If the engine stops while waiting, inIndex can still be negative; the queue call
				// then throws and the result becomes ERROR_DECODE_EXCEPTION.
				if (engine.getEngineState() != PlayEngine.ENGINE_PLAYING) {
					break;
				}
				Thread.sleep(10);
				inIndex = videoCodec.dequeueInputBuffer(kTimeOutUs);
			}
			// A null frame reaching this point means end of stream, so an empty buffer is queued
			// with the end-of-stream flag.
			if (_buff == null) {
				CLog.i(tag, "send eof signal to decoder");
				videoCodec.queueInputBuffer(inIndex, 0, 0, 0,
						MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					ByteBuffer inputBuffer = videoCodec.getInputBuffer(inIndex);
					inputBuffer.clear();
					inputBuffer.put(_buff);
				} else {
					ByteBuffer inputBuffer = inputBuffers[inIndex];
					inputBuffer.clear();
					inputBuffer.put(_buff);

				}
				// The whole frame is queued from offset 0, with both the timestamp and the flags
				// set to 0.
				videoCodec.queueInputBuffer(inIndex, 0, _buff.length, 0, 0);
			}
			// One output attempt per call, so rendering trails input by at most the frames the
			// decoder holds.
			dequeueOutputBuffer();
		} catch (Exception e) {
			e.printStackTrace();
			_iReturn = ERROR_DECODE_EXCEPTION;
		}
		// Returns ERROR_NONE on success, ERROR_DECODE_EXCEPTION on any exception, and the earlier
		// codes for surface, stop or configure failures.
		return _iReturn;
	}
	/**
	 * Renders an available frame to the configured surface by releasing it with render set to
	 * true; other negative codes, such as format changes, are only logged.
	 */
	private void dequeueOutputBuffer() throws Exception{
		int outIndex = videoCodec.dequeueOutputBuffer(info, kTimeOutUs);
		if (outIndex >= 0) {
			videoCodec.releaseOutputBuffer(outIndex, true);
		} else if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
			CLog.w(tag, "No Output from Decoder");
		} else {
			CLog.w(tag, "unexpected result from Decoder");
		}
		// info.flags keeps the flags from the last successful dequeue, so this check reflects that
		// buffer.
		if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
			CLog.i(tag, "eof of stream");
		}
	}
	/**
	 * Drops the video decoder so that the next videoDecode call builds a new one against the
	 * current surface. If stop throws IllegalStateException, the decoder is still released.
	 */
	public synchronized void reConfigureVideoCodec() {
		CLog.i(tag, "recofigure video codec");
		if (videoCodec != null) {
			// videoFormat is set and cleared together with the decoder, so this also skips a
			// decoder that was never fully built.
			if (videoFormat != null) {
				try {
					videoCodec.stop();
					videoCodec.release();
				} catch (IllegalStateException e) {
					videoCodec.release();
				}

				videoCodec = null;
				videoFormat = null;
				info = null;
			}
		}
		// Dropping the array forces a fresh fetch the next time a pre-API-21 decoder is created.
		if (inputBuffers != null) {
			for (ByteBuffer buf : inputBuffers) {
				if (buf != null) {
					buf.clear();
				}
			}
			inputBuffers = null;
		}
	}
	/**
	 * Synchronized like videoDecode, so stopHardwareDecode cannot release the codecs mid-call. The
	 * input wait has no limit. Each decoded chunk is written, then stop, reloadStaticData and play
	 * replay it; this is AudioTrack's static buffer mode.
	 */
	public synchronized int audioDecode(Object data, Object keyFrame, int sampleRate,int channelCount,AudioTrack at,String mimeType) {
		if (bStop) {
			return ERROR_OTHER;
		}
		int _iReturn = ERROR_OTHER;
		byte[] _buff = (byte[]) data;
		byte[] csd0 = (byte[]) keyFrame;
		// Built once per session; csd-0 is attached only when a key frame was supplied.
		if (this.audioCodec == null) {
			audioFormat = MediaFormat.createAudioFormat(mimeType,
					sampleRate, channelCount);
			if (csd0 != null)
				audioFormat.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
			try {
				audioCodec = MediaCodec.createDecoderByType(mimeType);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Returns -1, which is outside the ERROR_ constants, when no decoder could be created.
			if (audioCodec == null)
				return -1;
			audioCodec.configure(audioFormat, null, null, 0);
			audioCodec.start();
			// The array buffer accessors are used on all API levels here, unlike the video path.
			inputBuffersAudio = audioCodec.getInputBuffers();
			outputBuffersAudio = audioCodec.getOutputBuffers();
			infoAudio = new MediaCodec.BufferInfo();
		}
		try {
			_iReturn = ERROR_NONE;
			int inputBufIndex = audioCodec.dequeueInputBuffer(-1);
			if (inputBufIndex >= 0) {
				ByteBuffer dstBuf = inputBuffersAudio[inputBufIndex];
				dstBuf.clear();
				// A null data array throws here and the call returns ERROR_DECODE_EXCEPTION.
				dstBuf.put(_buff);
				audioCodec.queueInputBuffer(inputBufIndex, 0, _buff.length, 0, 0);
			}

			int res = audioCodec.dequeueOutputBuffer(infoAudio, kTimeOutUs);
			if (res >= 0) {
				int outputBufIndex = res;
				ByteBuffer buf = outputBuffersAudio[outputBufIndex];

				// Copies exactly infoAudio.size decoded bytes; for example, a 4096-byte PCM frame
				// yields a 4096-byte chunk.
				final byte[] chunk = new byte[infoAudio.size];
				buf.get(chunk);
				buf.clear();
				if (at != null) {
					at.write(chunk, 0, chunk.length);
					at.stop();
					at.reloadStaticData();
					at.play();
				}
				// Released without rendering, since audio has no surface.
				audioCodec.releaseOutputBuffer(outputBufIndex, false);
			} else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				// The cached array is stale after this signal, so indexes from later dequeues must
				// use the refreshed one.
				outputBuffersAudio = audioCodec.getOutputBuffers();
				CLog.i(tag, "output buffers have changed.");
			} else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				MediaFormat oformat = audioCodec.getOutputFormat();
				CLog.i(tag, "output format has changed to " + oformat);
			}
		} catch (Exception e) {
			e.printStackTrace();
			_iReturn = ERROR_DECODE_EXCEPTION;
		}

		return _iReturn;
	}
	public synchronized void stopHardwareDecode() throws Exception {
		CLog.i(tag, "stop hardware decode");
		bPause = true;
		// The order is flush, stop, release; the video stop may throw IllegalStateException and is
		// ignored so that release still runs, while the audio stop is not guarded.
		if (videoCodec != null) {
			videoCodec.flush();
			try {
				videoCodec.stop();
			} catch (IllegalStateException e) {
			}
			videoCodec.release();
			videoCodec = null;
		}
		// Format and info are cleared even when no decoder existed, so the next videoDecode always
		// starts from a full rebuild.
		videoFormat = null;
		info = null;
		if (inputBuffers != null) {
			for (ByteBuffer buf : inputBuffers) {
				if (buf != null) {
					buf.clear();
				}
			}
			inputBuffers = null;
		}
		if (audioCodec != null) {
			audioCodec.flush();
			audioCodec.stop();
			audioCodec.release();
			audioCodec = null;
			infoAudio = null;
		}
		audioFormat = null;
		if (inputBuffersAudio != null) {
			for (ByteBuffer buf : inputBuffersAudio) {
				buf.clear();
			}
			inputBuffersAudio = null;
		}
		if (outputBuffersAudio != null) {
			for (ByteBuffer buf : outputBuffersAudio) {
				buf.clear();
			}
			outputBuffersAudio = null;
		}
	}
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}
	/**
	 * The flag is set before reconfiguring, so the next videoDecode passes the surface check and
	 * builds a decoder on this surface.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		CLog.i(tag, "create surface");
		bPause = false;
		bSurfaceAvailable = true;
		reConfigureVideoCodec();
	}
	/**
	 * The decoder is kept; videoDecode returns ERROR_DECODE_NO_SURFACE until surfaceCreated runs
	 * again.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		CLog.i(tag, "destroy surface");
		bPause = true;
		bSurfaceAvailable = false;

	}
}
