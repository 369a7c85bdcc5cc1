/*
 * Embeds video playback in an Android layout and acts as the delegate of a PlayEngine, turning its
 * callbacks into UI changes. Engine callbacks are posted to the UI thread, where they drive the
 * loading and buffering overlays, resize the current screen view and write decoded audio into an
 * AudioTrack. play() either loads a URL straight away or, if a stream is connecting or playing,
 * stores it as a pending PLAY command and stops. The command is loaded when the engine reports
 * IDLE. The decoder choice and the screen-adjust mode are stored in SharedPreferences, and the
 * decoder picks which Screen view addSurfaceView creates. Subtitles are polled once a second by a
 * Timer.
 */
package com.bridalio.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bridalio.core.BuildConfig;
import com.bridalio.core.Command;
import com.bridalio.core.Constants;
import com.bridalio.core.Error;
import com.bridalio.engine.PlayEngine;
import com.bridalio.engine.StreamInfo;
import com.bridalio.library.R;
import com.bridalio.subtitle.SubtitleManager;
import com.bridalio.subtitle.SubtitleView;
import com.bridalio.utils.CLog;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class LiveStreamPlayer extends RelativeLayout implements View.OnClickListener,Constants,PlayEngine.EngineDelegate{
    /**
     * Every screen view gets this id, so changeDecoder can find the old one and remove it before
     * adding its replacement.
     */
    public  static final  int ID_SCREEN_VIEW = R.id.screenview_screen_view;

    String tag = LiveStreamPlayer.class.getSimpleName();

    SubtitleManager subtitleManager;

    Activity activity;
    int width;
    int height;

    private PlayEngine engine;
    /**
     * Volatile because the audio-init and stop paths replace or null it while updateAudioWithData
     * reads it on the engine's thread.
     */
    volatile AudioTrack audioPlayer;

    /**
     * Set by addSurfaceView to whichever view matches the decoding type, and replaced each time
     * the decoder changes.
     */
    Screen surfaceView;//SurfaceView that presents the video playing

    /**
     * Set to true by record(); only setRecording clears it.
     */
    private boolean recording = false;
    public boolean isRecording() {
        return recording;
    }
    public void setRecording(boolean recording) {
        this.recording = recording;
    }


    /**
     * The preference file is named after this class; the two key strings below hold the adjust
     * mode and the decoder.
     */
    String SHARE_FILE = LiveStreamPlayer.class.getName();
    String SHARE_ADJUST_SCREEN = "adjust_screen";
    int DEFAULT_ADJUST_SCREEN = ADJUST_FIT_TO_SCREEN;
    String SHARE_DECODER = "decoder";
    // default is 0 (0-hardware,1-software+,2 - software)
    int DEFAULT_DECODER = DECODING_HARDWARE;

    /**
     * Streams whose type is TYPE_VIDEO_FILE get no status text while loading and no buffering
     * overlay.
     */
    public class LinkType {
        /**
         * This type indicates that an entry is a video file
         */
        public static final int TYPE_VIDEO_FILE = 0;
        /**
         * This type indicates that an entry is of type SMB
         */
        public static final int TYPE_SMB = 1;
        /**
         * This type indicates that an entry is of network stream type.
         */
        public static final int TYPE_LIVE_STREAM = 2;
    }

    /**
     * Pairs a URL string with a LinkType value. It is either held as the current url or carried in
     * a pending PLAY command.
     */
    public class URL {

        public String url;
        public int type;//live, file..



        public URL(String url, int type) {

            this.url = url;
            this.type = type;
        }

    }
    /**
     * Stays null until the first play(). updateSatusEngine, updateBufferStatus and the CONNECTING
     * branch read url.type, so the engine must not report those states before a play.
     */
    private URL url = null;

    /**
     * At most one command is pending. A newer play() overwrites it, and processNextCommand clears
     * it after use.
     */
    private Command nextCommand;

    private class HandlerEvent {
        public static final int UPDATE_BUFFERING_STATE = 1;
    }

    /**
     * The no-argument Handler is bound to the looper of the thread that builds this view, so
     * buffering messages are handled there.
     */
    Handler handler = new Handler() {
        // Values from 1 to 99 show "Buffering N %" and increase the count. Any other value,
        // including 0 and 100, ends with the overlay removed and the count reset to 0.
        int buffering0Count = 0;
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case HandlerEvent.UPDATE_BUFFERING_STATE:
                    int percent = bundle.getInt("percent");
                    if (percent == 0 && buffering0Count > 0) {
                        showBufferingView("Buffering " + percent + " %");
                    } else {
                        buffering0Count++;
                    }
                    if (percent > 0 && percent < 100)

                        showBufferingView("Buffering " + percent + " %");

                    else {
                        removeBufferingView();
                        buffering0Count = 0;
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Runs on the Timer's own thread, so each tick posts its work to the UI thread.
     */
    Timer timerUpdateSubTitle;

    /**
     * onStateChange is called on the UI thread. onVideoInfoUpdate is called on whatever thread
     * delivered updateVideoInfo, before the screen is resized.
     */
    public interface LiveStreamPlayerDelegate{
        public void onStateChange(LiveStreamPlayer player, int engineState, String detail);
        public void onVideoInfoUpdate(LiveStreamPlayer player) ;
        public void onFailed(LiveStreamPlayer liveStreamPlayer, int errorCode, String errorDetail);
    }

    private StreamInfo streamInfo;

    LiveStreamPlayerDelegate delegate;

    /**
     * The first CONNECTING state shows "Connecting" for network links; later connects show the
     * overlay without text.
     */
    public boolean bFirstToShowLoading = true;

    //if true, passthrough is On.
    private boolean passthrough;

    /**
     * BuildConfig.DEBUG is a static field, so setting it here affects the whole library. The
     * engine must exist before addSurfaceView, which reads its decoding type; that type comes from
     * the saved preference, falling back to hardware.
     */
    public LiveStreamPlayer(Activity activity, int width, int height, boolean bDebug) {
        super(activity);
        BuildConfig.DEBUG = bDebug;

        CLog.i(tag, "width " + width + " height=" + height);

        this.activity = activity;
        this.width = width;
        this.height = height;

        engine = new PlayEngine(activity, this, activity.getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE).getInt(SHARE_DECODER, DEFAULT_DECODER), bDebug);

        addSurfaceView();
        subtitleManager = new SubtitleManager(activity);
    }

    public PlayEngine getEngine(){
        return engine;
    }

    /**
     * Only PLAY is acted on, by setting url and loading it. Any other pending command is dropped.
     * Returns true when a load was started, so the IDLE handler leaves the loading overlay in
     * place.
     */
    private boolean processNextCommand() {
        boolean handled = false;

        if (nextCommand != null) {

            switch (nextCommand.id) {

                case Command.PLAY: // update url

                    this.url = (URL) nextCommand.data;
                    load();

                    handled = true;
                    break;

                default:
                    break;
            }

            nextCommand = null;
        }

        return handled;
    }

    public void setDelegate(LiveStreamPlayerDelegate delegate) {
        this.delegate = delegate;
    }

    public boolean isPassthrough() {
        return passthrough;
    }

    /**
     * Keeps the local flag and the engine's setting in step.
     */
    public void setPassthrough(boolean passthrough) {
        this.passthrough = passthrough;

        engine.setPassthrough(passthrough);
    }

    public int getEngineState() {
        return engine.getEngineState();
    }

    public boolean isSubtitleAvailable() {
        return subtitleManager.isSubtitleAvailable();
    }

    public void clearSubtitle() {
        subtitleManager.clearSubtitle();
        TextView tvSub = (TextView) findViewById(R.id.tv_subtitle);
        if (tvSub != null) tvSub.setText("");
    }

    /**
     * Returns whether parsing produced usable subtitles.
     */
    public boolean setSubtitleFile(String absoluteFilePath, String absoluteFileEncoding) {
        subtitleManager.parseSubtitle(absoluteFilePath, absoluteFileEncoding);
        return subtitleManager.isSubtitleAvailable();
    }

    /**
     * Does nothing unless subtitles were parsed. It cancels any running timer and starts a new one
     * that first fires after 1 s and then every second. The timer stops itself once subtitles are
     * gone or no view with id tv_subtitle is found.
     */
    public void initSubtitleView() {

        if (subtitleManager.isSubtitleAvailable()) {
            SubtitleView subtitleView = new SubtitleView(activity);
            addView(subtitleView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,  LayoutParams.MATCH_PARENT));

            if (timerUpdateSubTitle != null) {
                timerUpdateSubTitle.cancel();
            }
            timerUpdateSubTitle = new Timer();
            timerUpdateSubTitle.scheduleAtFixedRate(

                    new TimerTask() {

                        @Override
                        public void run() {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    if (subtitleManager.isSubtitleAvailable()
                                            && findViewById(R.id.tv_subtitle) != null) {
                                        updateSubtitle();
                                    } else {
                                        cancelTimerSubtitle();
                                    }
                                }

                            });
                        }
                    },
                    1000, 1000);
        }
    }

    private void cancelTimerSubtitle() {
        if (timerUpdateSubTitle != null) {
            timerUpdateSubTitle.cancel();
            timerUpdateSubTitle = null;
        }
    }

    /**
     * The engine time in seconds is turned into milliseconds and the delay is subtracted. Example:
     * 12.5 s with a delay of 2 asks for the entry at 10500 ms. A null result leaves the current
     * text unchanged.
     */
    private void updateSubtitle() {
        if (subtitleManager.isSubtitleAvailable()) {

            int mSecond = (int) (engine.getCurrentTime() * 1000);

            int delay = subtitleManager.getDelay() * 1000;

            try {

                final String content = subtitleManager.getCurrentContent(mSecond - delay);

                if (content != null) {
                    CLog.i(tag, "subtitle:" + content);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView tvSub = (TextView) findViewById(R.id.tv_subtitle);
                            if (tvSub != null && content != null) {
                                tvSub.setText(Html.fromHtml(content));
                            }
                        }
                    });

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isPlaying() {
        return getEngineState() == ENGINE_PLAYING;
    }

    /**
     * True only when the engine state is PLAYING and the engine also reports a pause.
     */
    public boolean isPausing() {
        return isPlaying() && engine.isPausing();
    }

    /**
     * play() uses this to decide whether to queue the new URL behind a stop.
     */
    public boolean canStop() {
        return getEngineState() == ENGINE_PLAYING || getEngineState() == ENGINE_CONNECTING;
    }

    /**
     * commit() writes the preference synchronously, so the next player built in this activity
     * starts with the same decoder.
     */
    public void setDecoder(int decoder) {
        engine.setDecodingType(decoder);
        activity.getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE).edit().putInt(SHARE_DECODER, decoder).commit();
    }

    /**
     * The order matters: the engine type is set first because addSurfaceView reads it to pick the
     * new view, and the old view is removed by id before the new one takes that id. The new view
     * is then sized from the current stream info.
     */
    public void changeDecoder(int decoder) {
        setDecoder(decoder);
        //remove screenview
        removeView(findViewById(ID_SCREEN_VIEW));
        addSurfaceView();
        if (surfaceView instanceof SWScreenView) {
            ((SWScreenView) surfaceView).updateVideoDimension(streamInfo.widthVideo, streamInfo.heightVideo);
        } else if (surfaceView instanceof HWScreenView) {
            surfaceView.adjustScreenSize(getViewType());
        } else if (surfaceView instanceof GLScreenView) {
            surfaceView.adjustScreenSize(getViewType());
        }
    }

    public int getDecoder() {
        return engine.getDecodingType();
    }

    /**
     * For hardware decoding, the engine's hardware decoder is added as the SurfaceHolder callback,
     * so it follows the surface's creation and destruction. A software view is made ready() before
     * it is added. For any other type no view is added and surfaceView keeps its old value.
     */
    private void addSurfaceView() {
        CLog.i(tag, "addSurfaceView begin");
        int decodingType = getEngine().getDecodingType();
        if (decodingType == DECODING_HARDWARE) { // hardware
            HWScreenView hwScreenView = new HWScreenView(activity, this.width, this.height, this);
            hwScreenView.setId(ID_SCREEN_VIEW);
            addView(hwScreenView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            hwScreenView.surface.getHolder().addCallback(getEngine().getHardwareDecode());

            surfaceView = hwScreenView;
        }else if(decodingType == DECODING_SOFTWARE_PLUS){ // software+
            GLScreenView glScreenView = new GLScreenView(activity,this.width,this.height,this);
            glScreenView.setId(ID_SCREEN_VIEW);

            addView(glScreenView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            surfaceView = glScreenView;
        } else if (decodingType == DECODING_SOFTWARE) { // software
            SWScreenView swScreenView = new SWScreenView(activity, this.width, this.height, true, this);

            swScreenView.setId(ID_SCREEN_VIEW);
            swScreenView.ready();
            addView(swScreenView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            surfaceView = swScreenView;
        }

        // Keeps the device screen on while this layout is shown.
        setKeepScreenOn(true);


        CLog.i(tag, "addSurfaceView done");
    }

    public int getViewType(){
        return activity.getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE).getInt(SHARE_ADJUST_SCREEN, DEFAULT_ADJUST_SCREEN);
    }
    /**
     * The new mode is applied and saved only while the engine is PLAYING; in any other state the
     * call changes nothing.
     */
    public void changeViewType(){
        int viewType = activity.getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE).getInt(SHARE_ADJUST_SCREEN, DEFAULT_ADJUST_SCREEN);
        // cycle view types 2 -> 1 -> 0 -> 2
        if (viewType == ADJUST_FIT_TO_SCREEN) {
            viewType = ADJUST_CROP;
        } else if (viewType == ADJUST_CROP) {
            viewType = ADJUST_FULL_SCREEN;
        } else {
            viewType = ADJUST_FIT_TO_SCREEN;
        }
        if (engine.getEngineState() == ENGINE_PLAYING) {
            surfaceView.adjustScreenSize(viewType);
            activity.getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE).edit().putInt(SHARE_ADJUST_SCREEN, viewType).commit();
        }
    }

    @Override
    public void updateSatusEngine(final String status) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(url.type != LinkType.TYPE_VIDEO_FILE) {
                    showLoading(true,status);
                }
            };
        });
    }

    @Override
    public void stopDrawBitmapAndPlayAudio() {
        if(engine.getDecodingType() == DECODING_SOFTWARE) {
            stopDrawBitmapSW();
        }
        if (audioPlayer != null) {
            try {
                audioPlayer.flush();
                audioPlayer.stop();
                audioPlayer.release();
                audioPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The overlay is inflated on first use. Later calls reuse it and bring it to the front, above
     * views added since, such as the subtitle overlay.
     */
    private void showBufferingView(String txt) {
        View layout = findViewById(R.id.rl_engine_state);
        if(layout == null){
            layout = View.inflate(activity, R.layout.layout_player_engine_state, null);
            addView(layout, new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }else{
            layout.bringToFront();
        }
        TextView tvState = (TextView) layout.findViewById(R.id.tv_engine_state);
        tvState.setText(txt);
    }

    /**
     * Reuses one loading overlay the same way showBufferingView does. A null text hides the text
     * line instead of clearing it.
     */
    public void showLoading(boolean bSetBackground,String text) {
        View layout = findViewById(R.id.rl_loading);
        if(layout == null){
            layout = View.inflate(activity, R.layout.player_loading, null);
            addView(layout, new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }else{
            layout.bringToFront();
        }

        if(bSetBackground) {
            layout.setBackgroundColor(Color.BLACK);
        }
        else {
            layout.setBackgroundColor(Color.BLACK);
        }
        if(text != null){
            TextView tvLoading = (TextView) layout.findViewById(R.id.tv_loading_text);
            tvLoading.setText(text);
            tvLoading.setVisibility(View.VISIBLE);
        }else{
            layout.findViewById(R.id.tv_loading_text).setVisibility(View.GONE);
        }
    }

    private void dismissLoadingLayout() {
        removeView(findViewById(R.id.rl_loading));
    }

    private void removeBufferingView() {
        removeView(findViewById(R.id.rl_engine_state));
    }

    /**
     * The state is read on the engine's calling thread and the switch uses that value. The
     * delegate is given the state as read again on the UI thread, which can differ.
     */
    @Override
    public void updateInterfaceForEngine(final PlayEngine engine) {

        final int state = engine.getEngineState();
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if(delegate!= null){
                    delegate.onStateChange(LiveStreamPlayer.this, engine.getEngineState(), engine.getLastErrorDetail());
                }

                switch (state) {
                    case ENGINE_IDLE:
                        //neu co noi dung dang cho
                        boolean isHandle = processNextCommand();
                        if(!isHandle){
                            dismissLoadingLayout();
                        }
                        removeBufferingView();
                        engine.clearAllStopTimer();
                        break;
                    case ENGINE_CONNECTING:
                        if(bFirstToShowLoading) {//lan dau xem vod
                            if(url.type == LinkType.TYPE_VIDEO_FILE) {
                                showLoading(false,null);
                            }else{
                                showLoading(true,"Connecting");
                            }
                            bFirstToShowLoading = false;
                        }else{
                            showLoading(false,null);
                        }
                        break;
                    case ENGINE_PLAYING:
                        // error 13: hardware decoder invalid
                        if(engine.getLastErrorCode() == Error.HARDWARE_DECODER_INVALID){
                            CLog.i(tag, "Hardware decoder invalid -> change to software plus decoder");
                            changeDecoder(DECODING_SOFTWARE_PLUS);
                            break;
                        }
                        dismissLoadingLayout();
                        removeBufferingView();
                        // Once playing, the connect timer started by load() is no longer needed.
                        engine.clearConnectionTimer();
                        break;
                    case ENGINE_STOPPING:
                        showLoading(false,null);
                        break;
                    default:
                        break;
                }
            }
        });

    }

    @Override
    public void updateScreenWithData(final ByteBuffer buff) {
        activity.runOnUiThread(new Runnable() {

            public void run() {
                if (engine.getDecodingType() == DECODING_SOFTWARE) {
                    if (surfaceView instanceof SWScreenView) ((SWScreenView) surfaceView).setBitmap(buff);
                }
            }
        });
    }

    @Override
    public void updateAudioWithData(byte[] data) {
        // Reading the volatile field once means the null check and the write use the same track.
        AudioTrack track = audioPlayer;
        if (data != null && track != null) {
            track.write(data, 0, data.length);
        }
    }

    @Override
    public void setVideoTimer(int delay) {
        if (surfaceView instanceof SWScreenView) ((SWScreenView) surfaceView).setTimerInterval(delay);
    }

    @Override
    public void updateBufferStatus(int percent, PlayEngine engine) {
        CLog.i(tag, "buffering:" + percent + "%");
        if(url.type != LinkType.TYPE_VIDEO_FILE) {
            Message msg = Message.obtain();
            msg.what = HandlerEvent.UPDATE_BUFFERING_STATE;
            Bundle bundle = new Bundle();
            bundle.putInt("percent", percent);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void updateVideoInfo(final StreamInfo stream) {
        streamInfo = stream;
        if(delegate != null){
            delegate.onVideoInfoUpdate(LiveStreamPlayer.this);
        }
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (surfaceView instanceof SWScreenView) {
                    ((SWScreenView) surfaceView).updateVideoDimension(streamInfo.widthVideo, streamInfo.heightVideo);
                } else if (surfaceView instanceof HWScreenView) {
                    surfaceView.adjustScreenSize(getViewType());
                }else if(surfaceView instanceof GLScreenView){
                    surfaceView.adjustScreenSize(getViewType());
                }
            }
        });


    }

    @Override
    public AudioTrack getAudioTrack() {
        return null;
    }

    @Override
    public void initAudioFromEngine(int sampleRate, int channel, int bitPerSampel, boolean passThrough) {
        CLog.i(tag, "initAudioInJava: frequency: " + sampleRate+" channel:"+channel+" bitpersample: "+bitPerSampel + " passthrough:"+passThrough);
        int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;

        int audioFormat;
        if (passThrough) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
            }
            channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
            audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(activity, "Passthrough on", Toast.LENGTH_SHORT).show();

                }
            });
        } else {
            if (bitPerSampel == 8) audioFormat = AudioFormat.ENCODING_PCM_8BIT;
            else if (bitPerSampel == 16) audioFormat = AudioFormat.ENCODING_PCM_16BIT;

            else audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        }

        int minBufferSize = 0;

        minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);

        CLog.i(tag, "AudioTrack-minbufferSize: " + minBufferSize);

        // A track from an earlier init is released before it is replaced.
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        try {
            // The buffer is the minimum size the platform allows for this format. If creation
            // fails, audioPlayer stays null.
            audioPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, minBufferSize, AudioTrack.MODE_STREAM);
            audioPlayer.play();

        } catch (IllegalArgumentException e) {

            e.printStackTrace();
            CLog.e(tag, "loi tao audioTrack");

            if (audioPlayer != null) {
                audioPlayer.stop();
                audioPlayer = null;
            }
        }
    }

    /**
     * Only the newest URL is kept if play() is called again before the engine reaches IDLE.
     */
    public void play(String url, int type) {
        URL newUrl = new URL(url, type);

        if (canStop()) {
            // play the new url once the current stream has stopped
            nextCommand = new Command(Command.PLAY, newUrl);
            stop();
        } else {
            this.url = newUrl;
            load();
        }
    }

    public void record(String url, String fileRecord){
        // The flag is set before the engine is asked to start recording.
        recording = true;
        engine.startRecord(url, fileRecord);
    }

    /**
     * Stop and connect timers left from an earlier stream are cleared before a new connect timer
     * starts, and then playback of the current url begins.
     */
    private void load() {
        engine.clearAllStopTimer();
        engine.clearConnectionTimer();
        engine.runConnectTimer();
        engine.playStreamURL(new Object[]{this.url.url},"","");
    }

    public void stop() {
        stopCurrentStream();
    }

    @Override
    public void stopCurrentStream() {
        // The connect timer is always cleared. The rest is skipped if the engine is already
        // stopping. If releasing the audio track throws, the method returns without stopping the
        // engine, and an idle engine is not stopped again.
        engine.clearConnectionTimer();
        if(engine.getEngineState() != ENGINE_STOPPING) {
            if (audioPlayer != null) {
                try {
                    audioPlayer.flush();
                    audioPlayer.stop();
                    audioPlayer.release();
                    audioPlayer = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            if(engine.getEngineState()!= ENGINE_IDLE)
                engine.stop();

        }
    }

    @Override
    public void switchSoftwareDecoding(String url){
    }

    @Override
    public void requestRender() {
    }

    @Override
    public SurfaceView getSurfaceView() {
        if (surfaceView instanceof HWScreenView) {
            return ((HWScreenView) surfaceView).surface;
        } else if (surfaceView instanceof SWScreenView) {
            return (SWScreenView) surfaceView;
        }
        return null;
    }

    public void stopDrawBitmapSW() {
        if (surfaceView instanceof SWScreenView) {
            ((SWScreenView) surfaceView).stopDraw();
        }
    }


    @Override
    public void onClick(View v) {
    }

    /**
     * Removes queued buffering messages and stops the subtitle timer; the engine and audio track
     * are left as they are.
     */
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        cancelTimerSubtitle();
    }

    public StreamInfo getStreamInfo() {
        return streamInfo;
    }
    public void setStreamInfo(StreamInfo streamInfo) {
        this.streamInfo = streamInfo;
    }

    public void restoreEngineState(int state){
        this.engine.restoreEngineState(state);
    }

    /**
     * These accessors let a caller save and restore the pending command, for example across a
     * rebuild of the player.
     */
    public Command getNextCommand() {
        return nextCommand;
    }

    public void setNextCommand(Command command) {
        this.nextCommand = command;
    }
}
