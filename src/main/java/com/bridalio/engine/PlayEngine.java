package com.bridalio.engine;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.os.Handler;
import android.view.SurfaceView;

import com.bridalio.core.Constants;
import com.bridalio.utils.CLog;
import com.bridalio.utils.ConnectionManager;
import com.bridalio.utils.Decrypter;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayEngine implements Constants {
	String tag = PlayEngine.class.getSimpleName();
	public interface EngineDelegate {
		public void initAudioFromEngine(int rate, int channel, int format,
				boolean passthrough);
		public void updateAudioWithData(byte[] buffer);
		public void setVideoTimer(int timerInterval);
		public void updateScreenWithData(ByteBuffer buffer);
		public void updateInterfaceForEngine(PlayEngine engine);
		public void updateVideoInfo(StreamInfo info);
		public void updateBufferStatus(int status,PlayEngine engine);
		public void stopDrawBitmapAndPlayAudio();
		public void updateSatusEngine(String status);
		public SurfaceView getSurfaceView();
		public AudioTrack getAudioTrack();
		public void switchSoftwareDecoding(String link);
		public void stopCurrentStream();
		public void requestRender();
	}
	private EngineDelegate delegate = null;
	/**
	 * Holds one of the ENGINE_ constants, written by updateInterfaceForEngine and
	 * restoreEngineState.
	 */
	private int engineState = ENGINE_IDLE;
	private int iLastError = 0;
	private String sLastError = null;
	/**
	 * Handler() binds to the looper of the constructing thread, so every timer runnable runs on
	 * that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * In seconds; runConnectTimer multiplies by 1000, so 60 becomes 60000 ms.
	 */
	private int iConnectionTimeout = 60;
	private HardwareDecode hardware_decode;
	private Activity activity;
	private int decodingType;
	private StreamInfo streamInfo;
	/**
	 * Counts consecutive ERROR_NO_OUTPUT_FROM_DECODER results and is reset by any successful video
	 * decode.
	 */
	private int count_hardwareDecode_error;
	private native void setDecodingTypeJNI(int decoding);

	public PlayEngine(Activity act, EngineDelegate delegate, int decoding,
			boolean debug) {
		this.delegate = delegate;
		this.activity = act;
		this.decodingType = decoding;
		this.hardware_decode = new HardwareDecode(this);
		// init is native, so loadLib must have run before any PlayEngine is constructed, or this
		// call throws UnsatisfiedLinkError.
		init(debug, this.decodingType);
	}
	public static void loadLib(){
		// mp3lame is loaded before engine.
		System.loadLibrary("mp3lame");
		System.loadLibrary("engine");
	}
	public int getEngineState() {
		return engineState;
	}
	public void restoreEngineState(int state) {
		engineState = state;
	}
	public int getLastErrorCode() {
		return iLastError;
	}
	public String getLastErrorDetail() {
		return sLastError;
	}
	public int getDecodingType() {
		return this.decodingType;
	}
	public HardwareDecode getHardwareDecode() {
		return this.hardware_decode;
	}
	public StreamInfo getStreamInfo() {
		return streamInfo;
	}
	public void stop() {
		if (decodingType == DECODING_HARDWARE) {
			stopHardwareDecode();
		}
		normalStopEngine();
		runNormalStopTimer();
	}
	private void stopHardwareDecode() {
		if (hardware_decode != null) {
			try {
				hardware_decode.stopHardwareDecode();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Keeps the Java field and the native side in step; assigning decodingType alone would not
	 * reach the native engine.
	 */
	public void setDecodingType(int decoding) {
		this.decodingType = decoding;
		setDecodingTypeJNI(decoding);
	}
	public void runConnectTimer() {
		CLog.i(tag, "connection will timeout after " + iConnectionTimeout
				+ " s");
		handler.postDelayed(runConnectionTimeout, iConnectionTimeout * 1000);
	}
	public void runNormalStopTimer() {
		handler.postDelayed(runForceStop, 500);
	}
	public void runForceStopTimer() {
		CLog.i(tag, "runKillStopTimer");
		handler.postDelayed(killStop, 5000);
	}
	public void clearConnectionTimer() {
		handler.removeCallbacks(runConnectionTimeout);
	}
	public void clearAllStopTimer() {
		handler.removeCallbacks(runForceStop);
		handler.removeCallbacks(killStop);
	}
	private Runnable runConnectionTimeout = new Runnable() {

		public void run() {
			PlayEngine.this.connectTimeout();
		}
	};
	/**
	 * Each stage schedules the next; clearAllStopTimer cancels both pending stages, for example
	 * once the engine reports idle.
	 */
	private Runnable runForceStop = new Runnable() {
		public void run() {
			PlayEngine.this.forceStopEngine();
			runForceStopTimer();
		}
	};
	private Runnable killStop = new Runnable() {
		public void run() {
			if (engineState != PlayEngine.ENGINE_IDLE) {
				killStopEngine();
			}
		}
	};

	public void initAudioFromEngine(int frequency, int channel,
			int bitPerSampel, boolean passthrough) {
		delegate.initAudioFromEngine(frequency, channel, bitPerSampel,
				passthrough);
	}
	void updateAudioWithData(Object buffer) {
		byte[] buff = (byte[]) buffer;
		if (buff != null) {
			delegate.updateAudioWithData(buff);
		}
	}

	void setVideoTimerFromEngine(int timerInterval) {
		delegate.setVideoTimer(timerInterval);
	}
	public void updateScreenWithData(Object obj) {
		ByteBuffer buff = (ByteBuffer) obj;
		delegate.updateScreenWithData(buff);
	}

	/**
	 * The fields are stored before the delegate is called, so the delegate reads the new values
	 * through the getters. The calling thread then sleeps 500 ms.
	 */
	public void updateInterfaceForEngine(int stateEngine, int lastError,
			boolean bVideo, String errString) {
		engineState = stateEngine;
		iLastError = lastError;
		sLastError = errString;
		delegate.updateInterfaceForEngine(this);
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}
	}

	public void updateVideoInfomationFromEngine(int bit_rate, int width,
			int height, String codecVideo,  String codecAudio,int channel,
			int frameRate, int samplerate) {
		CLog.i(tag, "Video info: with=" + width + " height=" + height
				+ "videoCodec=" + codecVideo);
		if (streamInfo == null) {
			streamInfo = new StreamInfo();
		}
		streamInfo.bit_rate = bit_rate;
		streamInfo.widthVideo = width;
		streamInfo.heightVideo = height;
		streamInfo.videoCodec = codecVideo;
		streamInfo.audioCodec = codecAudio;

		streamInfo.frameRate = frameRate;
		streamInfo.channels = channel;
		streamInfo.samplerate = samplerate;
		// The native duration is in seconds, so 12.5 becomes 12500 ms.
		streamInfo.duration = (int) (this.getCurrentDuration()*1000f);
		delegate.updateVideoInfo(streamInfo);
	}
	public void updateBufferStatus(int buffIndex) {
		delegate.updateBufferStatus(buffIndex,this);
	}
	public void stopDrawBitmapAndPlayAudio() {
		delegate.stopDrawBitmapAndPlayAudio();
	}

	/**
	 * Case-insensitive, and null for either argument gives false; for example, "Clip.MP4" with
	 * "mp4" gives true.
	 */
	public boolean stringEndWith(String str, String suffix) {
		return ((str != null && suffix != null) && (str.toLowerCase()
				.endsWith(suffix.toLowerCase())));
	}

	/**
	 * Always returns null.
	 */
	public String getYouTubeLink(String link) {
		return null;
	}

	public void updateEngineStatusBar(String info) {
		delegate.updateSatusEngine(info);
	}

	public void decodeAudioUseHardware(Object data, Object frame,
			int samplerate, int channel,String mimeType) {
		// Audio is dropped unless the engine is playing.
		if (engineState != ENGINE_PLAYING || hardware_decode == null)
			return;
		hardware_decode.audioDecode(data, frame, samplerate, channel,
				delegate.getAudioTrack(), mimeType);
	}

	public void decodeVideoUseHardware(Object data, Object keyFrame,
			String mimetype, int width, int height,long pts) {
		if (engineState != ENGINE_PLAYING || hardware_decode == null)
			return;
		SurfaceView sf = delegate.getSurfaceView();
		int result = -1;
		try {
			result = hardware_decode.videoDecode(data, keyFrame, mimetype,
					width, height, sf,pts);
		} catch (IllegalStateException e1) {
			result = HardwareDecode.ERROR_ILLEGALSTATE;
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Codes with no case here, such as ERROR_OTHER or the -1 left after a caught exception,
		// are logged as "-1".
		if (result != HardwareDecode.ERROR_NONE) {
			String _sLog = "-1";
			switch (result) {
			case HardwareDecode.ERROR_NO_OUTPUT_FROM_DECODER:
				_sLog = "No Output from decoder";
				break;
			case HardwareDecode.ERROR_DECODE_EXCEPTION:
				_sLog = "Exception";
				break;
			case HardwareDecode.ERROR_DECODE_NO_SURFACE:
				_sLog = "No Surface";
				break;
			case HardwareDecode.ERROR_ILLEGALSTATE:
				_sLog = "ILLEGALSTATE";
				break;
			default:
				break;
			}
			CLog.e(tag, "decodeVideo failed with error: " + _sLog);
		}
		// Success resets the counter, no-output increments it, and illegal state does nothing; any
		// other result sleeps the calling thread for 200 ms.
		if (result == HardwareDecode.ERROR_NONE) {
			count_hardwareDecode_error = 0;
		} else if (result == HardwareDecode.ERROR_NO_OUTPUT_FROM_DECODER) {
			count_hardwareDecode_error++;
			if (count_hardwareDecode_error >= 200) {
			}
		} else if (result == HardwareDecode.ERROR_ILLEGALSTATE) {

		}else{
			try{
				Thread.sleep(200);
			}catch(InterruptedException e){
				e.printStackTrace();
			}
		}
	}

	public static String convertUrl(String url) {
		String result = url;
		if (result.startsWith("rtsp")) {
			result = "wm" + result;
		} else if (result.startsWith("mms:")) {
			result = result.replaceFirst("mms", "mmst");
		} else if (result.startsWith("mmst")) {
			result = result.replaceFirst("mmst", "mmsh");
		}
		return result;
	}

	public void requestRender(){
		this.delegate.requestRender();
	}
	public String decryptLink(final String url) {
		String link = url;
		// Resolve live:// links through the server until another kind of link remains
		while(link!=null&&link.toLowerCase().startsWith("live://")){
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					delegate.updateSatusEngine("Decrypting");
				}
			});
			link = link.replaceFirst("(?i)^live", "http");
			Object result = ConnectionManager.connectToServer(link, 60, 60);
			ArrayList<String>links = null;
			if(result instanceof String){
				try {
					JSONObject obj = new JSONObject((String)result);
					// Only a JSON reply whose Result is "Success" supplies links, and the first
					// entry of Links is used.
					if(obj.getString("Result").equals("Success")){
						JSONArray aLinks = obj.getJSONArray("Links");
						int length = aLinks.length();
						links = new ArrayList<String>();
						for(int i=0;i<length;i++){
							links.add(aLinks.getString(i));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if(links!=null&&!links.isEmpty()){
				link = links.get(0);
			}
		}
		if (link != null) {
			boolean bCountine = false;
			if (link != null && link.contains("decryptUrl=")) {
				bCountine = true;
			} 
			// Decryption repeats only while the engine is connecting, so if it leaves that state,
			// the last link, still holding decryptUrl=, is returned as is; a null result aborts
			// with null.
			while (bCountine && engineState == ENGINE_CONNECTING) {
				String s = Decrypter.decryptLink(activity, link);
				CLog.i(tag, "Final decrypt url = " + s);
				if (s == null) {
					return null;
				} else if (s.contains("decryptUrl=")) {
					bCountine = true;
					link = s;
				} else {
					link = s;
					break;
				}
			}
		}
		return link;
	}

	public native void init(boolean debug, int decoding);
	public native void killStopEngine();
	public native void connectTimeout();
	public native int getDuration(String url);
	public native float getCurrentTime();
	public native float getCurrentDuration();
	public native void setPauseEngine(boolean b);
	public native void forceStopEngine();
	public native void seekTo(float second);
	public native void exitEngine();
	public native void normalStopEngine();
	public native boolean isSeekable();
	public native String getCurrentUrl();
	public native boolean isPausing();
	public native void playStreamURL(Object[] links, String link,String captureType);
	public native void disableVideo(boolean disable);
	public native void setPassthrough(boolean passthrough);
	public native void recordToHttpLiveStream(Object obj);
	public native void startRecord(String mode, String path);
	public static native boolean isURLAvailable(String url);
	public static native Object[] getThumbnail(String url);
	public native Object getVideoFrameFromURL(String url, int second, int framesPerSec);
	public static native void initGLView(int width, int height);
	public static native void setupViewPort(int x, int y, int width, int height);
	public static native void nextGLFrame();
	public native void setScreenSize(int width, int height);
	/**
	 * copyPixelsFromBuffer needs at least width times height times 4 bytes for ARGB_8888, so 320
	 * by 240 needs 307200 bytes.
	 */
	public void updateMediaInfo(Object data,int iWidth,int iHeight,int channel){
		ByteBuffer bf = (ByteBuffer) data;
		Bitmap bm = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
		bm.copyPixelsFromBuffer(bf);
	}
}
