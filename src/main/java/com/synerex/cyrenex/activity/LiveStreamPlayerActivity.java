package com.synerex.cyrenex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bridalio.core.Constants;
import com.bridalio.engine.PlayEngine;
import com.bridalio.engine.StreamInfo;
import com.bridalio.view.LiveStreamPlayer;
import com.synerex.cyrenex.controller.URLHistoryController;
import com.synerex.cyrenex.controller.VideoManager;
import com.synerex.cyrenex.core.DefaultSetting;
import com.synerex.cyrenex.core.KeyShared;
import com.synerex.cyrenex.core.MediaItem;
import com.synerex.cyrenex.core.ResultCode;
import com.synerex.cyrenex.core.VideoItem;
import com.synerex.cyrenex.utils.AsyncTask;
import com.bridalio.utils.CLog;
import com.bridalio.utils.ConnectionManager;
import com.bridalio.utils.ScreenUtils;
import com.synerex.cyrenex.utils.StringUtils;
import com.synerex.cyrenex.utils.Toast;
import com.mxnplayer.android.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own player delegate and also the listener for clicks, seek bar changes and
 * popup menu items in the overlay returned by the parent's showPlayerControl.
 */
public class LiveStreamPlayerActivity extends PlayerActivity implements View.OnClickListener, LiveStreamPlayer.LiveStreamPlayerDelegate, SeekBar.OnSeekBarChangeListener, PopupMenu.OnMenuItemClickListener{
	LiveStreamPlayer liveStreamPlayer;
	/**
	 * Stored by onCreate so that restoreActivityState, which runs after initUI, can still read the
	 * Bundle once the player exists.
	 */
	Bundle savedInstanceState;
	String tag = LiveStreamPlayerActivity.class.getSimpleName();
	
	/**
	 * Bundle keys shared by onSaveInstanceState and restoreActivityState, so both sides must use
	 * the same strings.
	 */
	String KEY_STREAMINFO = "STREAMINFO";
	String KEY_ENGINE_STATE = "ENGINE_STATE";
	String KEY_PASSTHROUGH = "PASSTHROUGH";

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
		}
	};	
	
	/**
	 * Registered in onCreate and removed in onDestroy with LISTEN_NONE. Ringing and off-hook both
	 * pause playback, while going back to idle does not resume it.
	 */
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				pauseMedia();
				break;				
			case TelephonyManager.CALL_STATE_IDLE:
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				pauseMedia();
				break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};	
	
	/**
	 * Resolves a six-digit channel code to a stream URL on a background task. On success the URL
	 * replaces "VideoPath" and load runs again; it then takes the plain-URL branch, because the
	 * URL is not a six-digit number. Any non-String result, including null from a failed request,
	 * ends in a runtime error instead.
	 */
	private void processCode(final String code){			
		AsyncTask task = new AsyncTask(this);
		task.setRunImmediately(true);
		task.setOnPreExcute(new AsyncTask.setOnPreExecute() {					
			@Override
			public void onPreExucute(Object pram) {
				liveStreamPlayer.showLoading(true, "Getting URL");
			}
		});
		task.setOnCompleteTaskListener(new AsyncTask.setOnCompeteTask() {					
			@Override
			public void onComplete(int command, Activity controller, Object result) {
				if(result instanceof String){
					getIntent().putExtra("VideoPath", (String)result);
					load();				
				}else{
					showRuntimeError("Failed to get URL");
				}
			}
		});
		task.start(null, new AsyncTask.ITask() {			
			@Override
			public Object executeTask(Object param) {
				// An Integer result is treated as a failed request, and anything else is taken as
				// the response body.
				Object temp = ConnectionManager.connectToServer("http://edge.channels.example/livemedia/channel_v2/get_channel_by_code.php?Code=" + code, 30, 30);
				if(!(temp instanceof Integer)){
					String sJson = (String)temp;
					if (sJson != null) {
						try {
							JSONObject jObj = new JSONObject(sJson);
							// Only a "Result" of exactly "Success" yields Channel.URL. A missing
							// key throws JSONException, which is printed, and the method then
							// returns null.
							if (jObj.getString("Result").equals("Success")) {								
								return jObj.getJSONObject("Channel").getString("URL");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				return null;
			}
		});
	}
	
	private boolean processLIVEProtocol(String url){
		
		if(url.toLowerCase().startsWith("live://")){
			final String originalUrl = url;
			url = url.replaceFirst("(?i)^live", "http");
			AsyncTask task = new AsyncTask(this);
			task.setOnPreExcute(new AsyncTask.setOnPreExecute() {					
				@Override
				public void onPreExucute(Object pram) {
					liveStreamPlayer.showLoading(true, "Connecting");					
				}
			});
			
			// Cancelling this lookup closes the whole activity.
			task.setOnCancelListener(new AsyncTask.setOnCancelListener() {
				
				@Override
				public void onCancelListener(Object param) {
					finish();
				}
			});
			
			task.setRunImmediately(true);
			task.setOnCompleteTaskListener(new AsyncTask.setOnCompeteTask() {
				
				@Override
				public void onComplete(int command, Activity controller, Object result) {
					if(result instanceof String){
						try {
							JSONObject obj = new JSONObject((String) result);
							if(obj.getString("Result").equals("Success")){
								String name = obj.getString("ChannelName");
								if(name != null){
									getIntent().putExtra("Name", name);
									// mediaItem may still be unset when the response arrives. The
									// name is also put in the Intent and in URL history, so it is
									// not lost in that case.
									if(mediaItem != null){
										mediaItem.setTitle(name);										
									}	
									URLHistoryController.sharedInstant().setTitle(LiveStreamPlayerActivity.this.getApplicationContext(), name, originalUrl);
								}
							}
						}catch (JSONException e) {
							e.printStackTrace();
						}
					}										
				}
			});
			task.start(url, new AsyncTask.ITask() {			
				@Override
				public Object executeTask(Object param) {
					return ConnectionManager.connectToServer((String)param, 60, 60);
				}
			});
			return true;
		}
		return false;
	}
	
	/**
	 * Picks one of three paths from "VideoPath": missing, a six-digit code, or any other URL. For
	 * example "123456" goes to processCode, while "12345" or "1234567" are played as URLs.
	 */
	@Override
	protected void load() {
		String url = getIntent().getStringExtra("VideoPath");
		if(url == null){
			showRuntimeError("Failed to play this media");
		}else if(StringUtils.isNumeric(url) && url.length() == 6){
			processCode(url);
		}else{	
			processLIVEProtocol(url);
			// mediaItem is read only after super.load() has run, so keep this order. Without a
			// mediaItem, showRuntimeError has already finished the activity.
			super.load();
			if (mediaItem == null) return;
			// Plays mediaItem's URL and type, not the raw "VideoPath" string.
			liveStreamPlayer.play(mediaItem.getUrl(), mediaItem.getType());	
			// Type 2 media also hides the seek overlay in updatePlayerControl; the caller gets
			// result SHOW_ADS for it instead of RESULT_OK.
			if(mediaItem.getType() == 2){
				setResult(ResultCode.SHOW_ADS);
			}else{
				setResult(RESULT_OK);
			}
		}				
	}
	    
	/**
	 * Does nothing on a fresh start or before the player exists; missing keys fall back to ENGINE_IDLE
	 * and no passthrough.
	 */
	private void restoreActivityState(){
		if(savedInstanceState != null && liveStreamPlayer != null){
			CLog.i(tag, "restoreActivityState");
			int _engineState = savedInstanceState.getInt(KEY_ENGINE_STATE, Constants.ENGINE_IDLE);
			boolean _passthrough = savedInstanceState.getBoolean(KEY_PASSTHROUGH, false);
			// getSerializable returns null for a missing key, so the player may get a null stream
			// info here.
			StreamInfo _streamInfo = (StreamInfo) savedInstanceState.getSerializable(KEY_STREAMINFO);
			liveStreamPlayer.restoreEngineState(_engineState);
			liveStreamPlayer.setStreamInfo(_streamInfo);			
			liveStreamPlayer.setPassthrough(_passthrough);
		}
	}
	
	/**
	 * Writes the three values that restoreActivityState reads back. liveStreamPlayer must already
	 * exist, which initUI ensures during onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		CLog.i(tag, "onSaveInstanceState");
		outState.putSerializable(KEY_STREAMINFO, liveStreamPlayer.getStreamInfo());
		outState.putBoolean(KEY_PASSTHROUGH, liveStreamPlayer.isPassthrough());
		outState.putInt(KEY_ENGINE_STATE, liveStreamPlayer.getEngineState());			
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * The order matters. The player is built by initUI, restored, and only then loaded, so a
	 * recreated activity has its saved engine state and stream info in place before play is
	 * called.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		CLog.i(tag, "onCreate");
		this.savedInstanceState = savedInstanceState;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);
		initUI();
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		restoreActivityState();
		load();
	}

	private void initUI() {
		liveStreamPlayer = new LiveStreamPlayer(this, ScreenUtils.widthScreen(this), ScreenUtils.heightScreen(this), false);
		// This id is how onClick recognises a tap on the player surface itself rather than on an
		// overlay button.
		liveStreamPlayer.setId(R.id.livestreamplayerid);				
		liveStreamPlayer.setDelegate(this);
		liveStreamPlayer.setOnClickListener(this);		
		
		//Get the decoder from Preference in order to keep the decoder saved the previous time
		liveStreamPlayer.setDecoder(Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString(KeyShared.kDecoder, DefaultSetting.decoder)));
		// The decoder is kept as a decimal String under kDecoder because it is read with getString and
		// parsed by Integer.valueOf; the restored passthrough replaces this preference value on
		// recreation.
		liveStreamPlayer.setPassthrough(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(KeyShared.kPassthrough, DefaultSetting.passthough));

		// The player fills rl_player from activity_player. This must run after setContentView, or
		// findViewById returns null.
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_player);
		rl.addView(liveStreamPlayer, new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		CLog.i(tag, "onNewIntent");
	}
	
	@Override
	protected void onResume() {
		CLog.i(tag, "onResume");
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		CLog.i(tag, "onStop");
		super.onStop();
	}
		
	@Override
	protected void onPause() {
		CLog.i(tag, "onPause");
		super.onPause();
		dismissPlayerControl();		
		pauseMedia();
	}
	
	private void muteSound(boolean mute){
		((AudioManager)getSystemService(AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, mute);
		((AudioManager)getSystemService(AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_RING, mute);
		((AudioManager)getSystemService(AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_NOTIFICATION, mute);
		((AudioManager)getSystemService(AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_DTMF, mute);
	}

	private void showError(String msg){		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Error");
		builder.setMessage(msg);
		builder.setPositiveButton("Ok", null);
		builder.create().show();
	}
	
	/**
	 * Filling the overlay is posted to the view's queue, so it runs after the parent's show call
	 * has returned.
	 */
	@Override
	protected View showPlayerControl(){
		final View _vLayout = super.showPlayerControl();
		_vLayout.post(new Runnable() {			
			@Override
			public void run() {
				updatePlayerControl(_vLayout);			
			}
		});	
		return _vLayout;
	}
			
	/**
	 * Requires a non-null mediaItem. It binds every overlay button to this activity, sets the
	 * title, and picks the play or pause button from the engine's pause state. getDecoder must be
	 * a valid index into R.array.decoders for the label lookup.
	 */
	private void updatePlayerControl(View layout){
		String []arrayDecoder = getResources().getStringArray(R.array.decoders);
		
		((TextView)layout.findViewById(R.id.tv_title)).setText(mediaItem.getTitle());	
		
		if (mediaItem.getSubtitleItem() == null){
			layout.findViewById(R.id.iv_subtitle).setVisibility(View.GONE);
		}
					
		layout.findViewById(R.id.iv_back).setOnClickListener(this);
		layout.findViewById(R.id.iv_more).setOnClickListener(this);
		layout.findViewById(R.id.iv_lock).setOnClickListener(this);
		layout.findViewById(R.id.iv_previous).setOnClickListener(this);
		layout.findViewById(R.id.iv_forward).setOnClickListener(this);
		layout.findViewById(R.id.iv_adjust_screen).setOnClickListener(this);
		layout.findViewById(R.id.iv_play).setOnClickListener(this);
		layout.findViewById(R.id.iv_pause).setOnClickListener(this);
		((SeekBar)layout.findViewById(R.id.seekbar)).setOnSeekBarChangeListener(this);
		
		layout.findViewById(R.id.tv_decoder).setOnClickListener(this);		
		((ViewSwitcher)layout.findViewById(R.id.vs_play_pause)).setDisplayedChild(liveStreamPlayer.getEngine().isPausing() ? ID_PLAY_BTN : ID_PAUSE_BTN);
		
		((TextView)layout.findViewById(R.id.tv_decoder)).setText(arrayDecoder[liveStreamPlayer.getDecoder()]);		
		
		// Any type other than 2 shows the progress overlay and restarts the seek bar timer.
		if (mediaItem.getType() != 2) {
			layout.findViewById(R.id.progress_overlay).setVisibility(View.VISIBLE);	
			updateSeekbar(layout);
		}else{
			layout.findViewById(R.id.progress_overlay).setVisibility(View.GONE);	
		}
		
		// The subtitle button is usable only for type 0; it is hidden otherwise and also when the
		// item has no subtitle.
		if(mediaItem.getType() == 0){
			layout.findViewById(R.id.iv_subtitle).setOnClickListener(this);
		}else{
			layout.findViewById(R.id.iv_subtitle).setVisibility(View.GONE);
		}
					
	}
	
	/**
	 * The seek bar counts whole seconds, while the labels get milliseconds. For example, a
	 * duration of 125.7 s gives max 125, and a current time of 61.4 s gives progress 61 with a
	 * label built from 61400 ms.
	 */
	private void updateSeekbar(View layout){
		final TextView tvPlayTime = (TextView) layout.findViewById(R.id.tv_playing_time);
		final TextView tvEntireTime = (TextView) layout.findViewById(R.id.tv_total_time);
		final SeekBar seekbar = (SeekBar) layout.findViewById(R.id.seekbar);
		final PlayEngine engine = liveStreamPlayer.getEngine();
		
		final float playTime = engine.getCurrentTime();
		final float entireTime = engine.getCurrentDuration();
		tvPlayTime.setText(StringUtils.convertMS((int) (playTime * 1000)));
		tvEntireTime.setText(StringUtils.convertMS((int) (entireTime * 1000)));
		
		seekbar.setMax((int) entireTime);
		seekbar.setProgress((int) playTime);

		// The previous timer is cancelled so that reopening the overlay does not leave two timers
		// updating the same bar.
		if(timerUpdateSeekbar != null){
			timerUpdateSeekbar.cancel();
		}
		timerUpdateSeekbar = new Timer();
		// Ticks at once and then every 1000 ms. Timer runs on its own thread, so each tick posts
		// the view update to the UI thread.
		timerUpdateSeekbar.schedule(new TimerTask() {		
			@Override
			public void run() {					
				// Leaving ENGINE_PLAYING stops the timer, but the tick that cancels still posts one last
				// update.
				// Read once: the UI thread may clear the field meanwhile (on ENGINE_STOPPING).
				Timer timer = timerUpdateSeekbar;
				if (engine.getEngineState() != Constants.ENGINE_PLAYING && timer != null)  {
					timer.cancel();					
				}				
				Runnable runUpdateSeekbarInterface = new Runnable() {    						
					@Override
					public void run() {
						int play = (int)engine.getCurrentTime();
						seekbar.setProgress(play);
						tvPlayTime.setText(StringUtils.convertMS(play * 1000));	
						// Reaching the end, for example 125 of 125, also stops the timer.
						if(play == seekbar.getMax() && timerUpdateSeekbar != null){
							timerUpdateSeekbar.cancel();							
						}
					}
				};						
				runOnUiThread(runUpdateSeekbarInterface);
			}
		}, 0, 1000);
	}
			
	//================================= Callback ============================////
	@Override
	public void onFailed(LiveStreamPlayer player, int errCode, String errMsg) {
		// Only a non-null message closes the activity and shows a toast; a null message is
		// ignored.
		if(errMsg != null){
			finish();
			Toast.show(getApplicationContext(), errMsg, 0);
		}		
	}

	@Override
	public void onStateChange(LiveStreamPlayer player, int engineState, String sError) {
		CLog.i(tag, "onStateChange with Code: "+ engineState + " and msg: " + sError);
		switch (engineState) {
			case Constants.ENGINE_PLAYING:
				// Subtitles are switched on when the engine enters ENGINE_PLAYING unless preference kShowSubIfAvailable
				// is false.
				if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(KeyShared.kShowSubIfAvailable, DefaultSetting.showSubIfAvailable)){
					controlSubtitle(true);		
				}
							
				break;
			
			// ENGINE_STOPPING stops the seek bar timer and drops it so a later updateSeekbar starts fresh.
			case Constants.ENGINE_STOPPING:
				if(timerUpdateSeekbar != null){			
					timerUpdateSeekbar.cancel();
					timerUpdateSeekbar = null;
				}
				break;
		
			default:
				break;
		}
		
		//Engine stopped with no pending command: report any error and leave
		if(engineState == Constants.ENGINE_IDLE && liveStreamPlayer.getNextCommand() == null){						
			// The "eof file" message counts as a normal end, so it shows no toast and the
			// "ShowAddFavouriteDialog" extra is kept. Other non-empty errors remove that extra.
			if(sError != null && sError.length() > 0 && !sError.equals("eof file")){
				Toast.show(getApplicationContext(), sError, 0);
				getIntent().removeExtra("ShowAddFavouriteDialog");
			}
			onBackPressed();		
		}	
	}

	@Override
	public void onVideoInfoUpdate(LiveStreamPlayer player) {
		// Copies the stream's size, audio and bit-rate data into mediaItem. Duration is taken only
		// when positive, so a zero value never overwrites a known one. The cache write follows.
		StreamInfo info = player.getEngine().getStreamInfo();
		if(info != null){
			mediaItem.setWidth(info.widthVideo);
			mediaItem.setHeight(info.heightVideo);
			mediaItem.setChannels(info.channels);
			mediaItem.setBitRate(info.bit_rate);
			mediaItem.setSampleRate(info.samplerate);
			if(info.duration > 0){
				mediaItem.setDuration(info.duration);
			}
			try {
				VideoManager.getInstant().saveVideoInfoToCache(this);
			} catch (IOException e) {
				//Failing to cache the info is ignored
			}
		}		
	}

	/**
	 * The parent handles the click first. A tap on the player opens the overlay, or the unlock
	 * dialog while bLocked is set.
	 */
	@Override
	public void onClick(View view) {
		super.onClick(view);
		
		switch (view.getId()) {								
			case R.id.livestreamplayerid:
				if(bLocked){
					showUnlockDialog();
				}else{
					showPlayerControl();
				}
				
				break;
							
			case R.id.iv_back:				
				dismissPlayerControl();	
				exit();
				break;
		
			case R.id.iv_play:
			case R.id.iv_pause:
								
				// Play and pause share one branch. The switcher shows the opposite button to the
				// new state: resuming shows pause, and pausing shows play.
				if(liveStreamPlayer.getEngine().isPausing()){
					((ViewSwitcher)view.getParent()).setDisplayedChild(ID_PAUSE_BTN);	
					liveStreamPlayer.getEngine().setPauseEngine(false);					
				}else{
					((ViewSwitcher)view.getParent()).setDisplayedChild(ID_PLAY_BTN);	
					liveStreamPlayer.getEngine().setPauseEngine(true);	
				}			
				break;
			// Decoder, lock and screen-adjust taps act only while the player is playing.
			case R.id.tv_decoder:
				if(liveStreamPlayer.isPlaying()){
					showDecoderSelectorDialog();
				}
				break;
			case R.id.iv_subtitle:
				// The subtitle dialog opens only for VideoItem media.
				if(mediaItem instanceof VideoItem){
					showSubtitleDialog();
				}
				break;
			case R.id.iv_lock:
				if(liveStreamPlayer.isPlaying()){
					bLocked = true;
					dismissPlayerControl();
					showNotification("Locked");
				}							
				break;
				
			case R.id.iv_adjust_screen:
				if(liveStreamPlayer.isPlaying()){
					liveStreamPlayer.changeViewType();
					// Each press cycles the view type; each type maps to the name shown.
					switch (liveStreamPlayer.getViewType()) {
					case Constants.ADJUST_FULL_SCREEN:
						showNotification("Stretch");
						break;
					case Constants.ADJUST_CROP:
						showNotification("Crop");
						break;
					case Constants.ADJUST_FIT_TO_SCREEN:
						showNotification("Best Fit");
						break;
					}
				}
				break;	
			case R.id.iv_previous:
				dismissPlayerControl();	
				changePlayback(false);
				break;
			case R.id.iv_forward:
				dismissPlayerControl();	
				changePlayback(true);
				break;	
			default:
				break;
		}
	}
	
	@Override
	protected void nextMedia(MediaItem nextMedia){
		super.nextMedia(nextMedia);
		getIntent().putExtra("VideoPath", nextMedia.getUrl());
		getIntent().putExtra("Type", nextMedia.getType());
		load();
	}
		
	/**
	 * Choosing the current decoder only closes the dialog. A new choice is applied, stored as a
	 * decimal String to match the parsing in initUI, and shown on the overlay if it is open.
	 */
	private void showDecoderSelectorDialog(){		
		final String []arrayDecoder = getResources().getStringArray(R.array.decoders);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Decoder");		
		builder.setSingleChoiceItems(arrayDecoder, liveStreamPlayer.getDecoder(), new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which != liveStreamPlayer.getDecoder()){
					liveStreamPlayer.changeDecoder(which);		
					
					//Save the decoder in the Shared Preference
					PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstant())
					.edit().putString(KeyShared.kDecoder, String.valueOf(which)).commit();		
					
					if(dialogPlayerControl != null && dialogPlayerControl.isShowing()){
						TextView tvDecoder = (TextView)dialogPlayerControl.findViewById(R.id.tv_decoder);
						if(tvDecoder != null){
							tvDecoder.setText(arrayDecoder[liveStreamPlayer.getDecoder()]);
						}						
					}
				}
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	@Override
	public void onBackPressed() {
		// The first back press stops the player when it can; the activity is left later, when
		// onStateChange sees ENGINE_IDLE with no pending command and calls onBackPressed again.
		if(liveStreamPlayer.canStop()){
			liveStreamPlayer.stop();
		}else{
			com.bridalio.utils.CLog.i(tag, "onBackPressed");
			getIntent().getIntExtra("ShowAddFavouriteDialog", -1);
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
		CLog.i(tag, "onUserLeaveHint");
		super.onUserLeaveHint();
		pauseMedia();
	}
	
	/**
	 * The guard means repeated triggers such as a call, onPause and user leave pause only once.
	 * The overlay is refreshed so that it shows the play button.
	 */
	private void pauseMedia(){
		if(liveStreamPlayer.isPlaying() && !liveStreamPlayer.isPausing()){
			liveStreamPlayer.getEngine().setPauseEngine(true);	
			if(dialogPlayerControl != null){
				updatePlayerControl(dialogPlayerControl.findViewById(R.id.rl_player_control));
			}						
		}
	}
	
	/**
	 * Stops call-state listening. Without LISTEN_NONE, the listener would keep getting call
	 * changes after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		CLog.i(tag, "onDestroy");
		liveStreamPlayer.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	/**
	 * Uses the same path as the hardware back key, so a running player is stopped before the
	 * activity is left.
	 */
	private void exit(){
		onBackPressed();
	}
	
	/**
	 * Updates the time label only while the overlay exists and the engine is playing; during a
	 * drag it also shows the time as a notification. Progress is in seconds, so it is multiplied
	 * by 1000 for convertMS.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(dialogPlayerControl != null && liveStreamPlayer.getEngineState() == Constants.ENGINE_PLAYING){
			TextView tvPlayTime = (TextView) dialogPlayerControl.findViewById(R.id.tv_playing_time);
			if(tvPlayTime != null){
				tvPlayTime.setText(StringUtils.convertMS(progress * 1000));
			}	
			if(bOnTouchMode){
				showNotification(StringUtils.convertMS(progress * 1000));
			}
		}
	}

	/**
	 * True only between onStartTrackingTouch and onStopTrackingTouch, which separates a user drag
	 * from timer-driven progress changes.
	 */
	private boolean bOnTouchMode = false;
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		bOnTouchMode = true;
	}

	/**
	 * Seeks by the fraction of the bar, and only while playing. For example, progress 30 of max
	 * 120 gives seekTo(0.25f).
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {		
		bOnTouchMode = false;
		PlayEngine engine = liveStreamPlayer.getEngine();
		if(liveStreamPlayer.getEngineState() == Constants.ENGINE_PLAYING){
			int progress = seekBar.getProgress();
			float percent = ((float)progress) / seekBar.getMax();
			engine.seekTo(percent);
			((TextView)dialogPlayerControl.findViewById(R.id.tv_playing_time)).setText(StringUtils.convertMS(progress * 1000));
		}
	}	

	/**
	 * Only the more-info item does anything, but every item returns true, so each click counts as
	 * handled.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.player_more_info:
				dismissPlayerControl();
				showVideoInfo();						
				break;
		}
		return true;
	}
	
	/**
	 * Offers the subtitle's title or "Disable", pre-checking the entry that matches whether a
	 * subtitle is loaded now. Needs a non-null subtitle item, since updatePlayerControl hides the
	 * button when there is none.
	 */
	private void showSubtitleDialog(){
		dismissPlayerControl();
		String _sSubName = mediaItem.getSubtitleItem().sTitle;
		String []_arraySub = new String[]{_sSubName, "Disable"};
		int checkedItem = liveStreamPlayer.isSubtitleAvailable() ? 0 : 1;
				
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle("Subtitle")
			.setSingleChoiceItems(_arraySub, checkedItem, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == 0){
						controlSubtitle(true);
					}else{
						controlSubtitle(false);
					}
					dialog.dismiss();					
				}
			})
			.create();				
		dialog.show();
	};
		
	/**
	 * Enabling loads the local subtitle file on a background task. It tries the default encoding
	 * first (null) and then "UTF-16", and it sets up the subtitle view only if one attempt
	 * succeeds. Disabling clears the subtitle at once. With no subtitle item, only the parent's
	 * call runs.
	 */
	@Override
	public void controlSubtitle(boolean isAdd){
		CLog.i(tag, "controlSubtitle");

		super.controlSubtitle(isAdd);
		if(isAdd){
			if(mediaItem.getSubtitleItem() != null){
				AsyncTask task = new AsyncTask(this);
				task.setOnCompleteTaskListener(new AsyncTask.setOnCompeteTask() {					
					@Override
					public void onComplete(int command, Activity controller, Object result) {
						// result is the Boolean returned by executeTask below: true when either
						// encoding loaded.
						if(((Boolean)result)){
							Toast.show(getApplicationContext(), "Subtitle added", 0);	
							liveStreamPlayer.initSubtitleView();
						}else{
							Toast.show(getApplicationContext(), "Failed to add the subtitle(only UTF-8/UTF-16 SRT file is supported)", 1);
						}							
					}
				});
	
				task.start(null, new AsyncTask.ITask() {				
					@Override
					public Object executeTask(Object param) {
						boolean result = liveStreamPlayer.setSubtitleFile(mediaItem.getSubtitleItem().sLocalFile.getPath(), null);
						if(!result){
							result = liveStreamPlayer.setSubtitleFile(mediaItem.getSubtitleItem().sLocalFile.getPath(), "UTF-16");
						}
		    			return result;
					}
				});	 
			}			 
		}else{
			liveStreamPlayer.clearSubtitle(); 
		}		
	}	
}
