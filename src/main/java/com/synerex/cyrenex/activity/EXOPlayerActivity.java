/*
 * Plays a local media file with ExoPlayer, optionally merged with a SubRip subtitle file, and
 * drives its own control overlay instead of ExoPlayer's controller. load() builds the player and
 * track selector when none exists, and prepares a new source only while playerState is
 * PLAYER_IDLE. onPlayerStateChanged moves it to PLAYER_READY and copies the stream formats into
 * mediaItem. releasePlayer() saves the window and position and resets state, so subtitle toggles
 * and item switches both go release-then-load. A one-second Timer refreshes the seekbar on the UI
 * thread, mapping positions onto a 0–1000 scale, and track-selection callbacks record which
 * renderer index carries audio, video and text for the selection dialogs.
 */
package com.synerex.cyrenex.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.CaptionStyleCompat;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelections;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.synerex.cyrenex.controller.VideoManager;
import com.synerex.cyrenex.core.DefaultSetting;
import com.synerex.cyrenex.core.KeyShared;
import com.synerex.cyrenex.core.MediaItem;
import com.bridalio.utils.CLog;
import com.synerex.cyrenex.utils.StringUtils;
import com.synerex.cyrenex.utils.TrackSelectionHelper;
import com.synerex.cyrenex.views.ExoPlayerView;
import com.mxnplayer.android.R;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity itself is the player, track-selector, click and seekbar listener, so all of those
 * callbacks share the fields below.
 */
public class EXOPlayerActivity extends PlayerActivity implements ExoPlayer.EventListener,
		TrackSelector.EventListener<MappingTrackSelector.MappedTrackInfo>, View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {

	/**
	 * Null until load() first runs and again after releasePlayer(); the seekbar timer reads it
	 * from a background thread.
	 */
	SimpleExoPlayer exoPlayer;
	ExoPlayerView exoPlayerView;

	/**
	 * The seekbar works on a fixed 0..1000 scale rather than in milliseconds, so it fits any
	 * duration; progressBarValue and positionValue convert between the two.
	 */
	private static final int PROGRESS_BAR_MAX = 1000;

	Handler mainHandler = new Handler();
	/**
	 * Reused scratch window for the timeline queries in releasePlayer and onTimelineChanged.
	 */
	Timeline.Window currentWindow;
	String tag = EXOPlayerActivity.class.getName();
	DefaultTrackSelector trackSelector;

	private DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
	private TrackSelectionHelper trackSelectionHelper;
	/**
	 * Renderer indices filled in by onTrackSelectionsChanged and passed to the selection dialogs;
	 * each stays C.INDEX_UNSET until a renderer of that type reports track groups.
	 */
	private int audioTrackIndex = C.INDEX_UNSET;
	private int videoTrackIndex = C.INDEX_UNSET;
	private int textTrackIndex = C.INDEX_UNSET;
	private String SHARE_FILE = EXOPlayerActivity.class.getName();
	private DataSource.Factory mediaDataSourceFactory;

	ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

	/**
	 * True while the user holds the seekbar thumb, so the refresh timer does not move the thumb
	 * under their finger.
	 */
	boolean dragging = false;

	/**
	 * PLAYER_IDLE means load() must prepare a new media source. PLAYER_READY means load() only
	 * resumes.
	 */
	int playerState;

	public static final int PLAYER_IDLE = 0;
	public static final int PLAYER_READY = 1;

	/**
	 * Saved by releasePlayer; the position stays C.TIME_UNSET when the current window was not
	 * seekable, and load() then does not seek.
	 */
	private long playerPosition;
	private int playerWindow;
	/**
	 * True when the timeline's last window is not dynamic; load() restores playerPosition only
	 * while this is set.
	 */
	private boolean isTimelineStatic;
	/**
	 * Decides whether buildMediaSource merges the subtitle file; seeded from the preference and
	 * changed by controlSubtitle.
	 */
	private boolean bShowSubtitle;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exoplayer);
		exoPlayerView = (ExoPlayerView) findViewById(R.id.simple_exoplayer);
		// The built-in controller is off because showPlayerControl supplies this activity's own
		// overlay.
		exoPlayerView.setUseController(false);
		// Subtitles draw as bold white text with a black outline and no background or window
		// colour.
		CaptionStyleCompat captionStyle = new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT,
				Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_OUTLINE, Color.BLACK, Typeface.DEFAULT_BOLD);
		exoPlayerView.getSubtitleLayout().setStyle(captionStyle);

		// Must run before load(), because buildMediaSource reads mediaDataSourceFactory.
		buildMediaDataSourceFactory();

		currentWindow = new Timeline.Window();
		// Starting idle makes the first onResume prepare the media.
		this.playerState = PLAYER_IDLE;

		bShowSubtitle = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(KeyShared.kShowSubIfAvailable, DefaultSetting.showSubIfAvailable);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses without releasing; playerState stays READY, so onResume's load() only resumes in
		// place.
		exoPlayer.setPlayWhenReady(false);
		exoPlayerView.setKeepScreenOn(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also starts the first playback after onCreate, since load() builds the player when none
		// exists.
		load();
		exoPlayerView.setKeepScreenOn(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releasePlayer();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Cleared so the next prepare does not seek to the previous item's saved position.
		this.isTimelineStatic = false;
		super.onNewIntent(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void releasePlayer() {
		// Back to IDLE so the next load() prepares a fresh source; the indices are cleared because
		// the new selection reports them again.
		this.playerState = PLAYER_IDLE;
		audioTrackIndex = C.INDEX_UNSET;
		videoTrackIndex = C.INDEX_UNSET;
		textTrackIndex = C.INDEX_UNSET;
		if (exoPlayer != null) {
			this.playerWindow = exoPlayer.getCurrentWindowIndex();
			// Stays TIME_UNSET unless the current window is seekable.
			this.playerPosition = C.TIME_UNSET;
			Timeline timeline = exoPlayer.getCurrentTimeline();
			if (timeline != null && timeline.getWindow(playerWindow, currentWindow).isSeekable) {
				this.playerPosition = exoPlayer.getCurrentPosition();
			}
			// The player, selector and helper are all nulled together, so load() rebuilds them as
			// a set.
			exoPlayer.release();
			exoPlayer = null;
			trackSelectionHelper = null;
			trackSelector = null;
		}
	}

	private void buildMediaDataSourceFactory() {
		// All media and subtitle reads go through this factory, sharing the bandwidth meter with
		// the track selector.
		mediaDataSourceFactory = new DefaultDataSourceFactory(this, getUserAgent(this, "mPlayer"), BANDWIDTH_METER);
	}

	@Override
	protected void load() {
		super.load();
		if (exoPlayer == null) {
			// Adaptive video selection uses the same bandwidth meter as the data source factory.
			TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveVideoTrackSelection.Factory(BANDWIDTH_METER);
			trackSelector = new DefaultTrackSelector(mainHandler, videoTrackSelectionFactory);
			trackSelector.addListener(this);
			trackSelectionHelper = new TrackSelectionHelper(trackSelector, videoTrackSelectionFactory);
			exoPlayer = ExoPlayerFactory.newSimpleInstance(this, trackSelector, new DefaultLoadControl());
			exoPlayer.addListener(this);
			exoPlayerView.setPlayer(exoPlayer);
		}
		// Set on every call, which is how onResume and the play button resume playback.
		exoPlayer.setPlayWhenReady(true);

		// Once the state is READY, calling load() again only sets play-when-ready. It does not
		// restart the media. Without a mediaItem, showRuntimeError has already finished the activity.
		if (this.playerState == PLAYER_IDLE && mediaItem != null) {
			// Reset before preparing; onTrackSelectionsChanged fills them for the new source.
			audioTrackIndex = C.INDEX_UNSET;
			videoTrackIndex = C.INDEX_UNSET;
			textTrackIndex = C.INDEX_UNSET;
			exoPlayer.prepare(buildMediaSource());
			// A player released with a static timeline (a subtitle toggle) resumes at its saved place.
			if (isTimelineStatic && playerPosition != C.TIME_UNSET) {
				exoPlayer.seekTo(playerPosition);
			}

		}

	}

	/**
	 * The URL is used as a local file path. With subtitles enabled and the file present, an SRT
	 * single-sample track of unset duration is merged with the video; otherwise the video alone is
	 * still wrapped in a MergingMediaSource.
	 */
	private MediaSource buildMediaSource() {
		CLog.i(tag, "buildMediaSource=" + mediaItem.getUrl());
		MediaSource videoSource = new ExtractorMediaSource(Uri.fromFile(new File(mediaItem.getUrl())), mediaDataSourceFactory,
				extractorsFactory, null, null);
		MergingMediaSource mergingMediaSource;
		if (bShowSubtitle && mediaItem.getSubtitleItem() != null && mediaItem.getSubtitleItem().sLocalFile.exists()) {
			Format textFormat = Format.createTextSampleFormat(null, "application/x-subrip", null, Format.NO_VALUE, Format.NO_VALUE,
					"Track", null);
			MediaSource textMediaSource = new SingleSampleMediaSource(Uri.fromFile(new File(mediaItem.getSubtitleItem().sLocalFile.getPath())),
					mediaDataSourceFactory, textFormat, C.TIME_UNSET);

			mergingMediaSource = new MergingMediaSource(videoSource, textMediaSource);
		} else {
			mergingMediaSource = new MergingMediaSource(videoSource);
		}
		return mergingMediaSource;

	}

	/**
	 * bringToFront keeps the loading overlay above the video view.
	 */
	private void showLoading(boolean showing) {
		if (showing) {
			findViewById(R.id.rl_loading).setVisibility(View.VISIBLE);
			findViewById(R.id.rl_loading).bringToFront();
		} else {
			findViewById(R.id.rl_loading).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onLoadingChanged(boolean isLoading) {
		Log.i(tag, "onLoadingChanged " + isLoading);
	}

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
		Log.i(tag, "onPlayerStateChanged " + playbackState);
		switch (playbackState) {
		case ExoPlayer.STATE_READY:
			// READY makes later load() calls resume only; the decoded formats are then copied into
			// mediaItem and cached through VideoManager.
			showLoading(false);
			this.playerState = PLAYER_READY;
			Format vFormat = exoPlayer.getVideoFormat();
			Format aFormat = exoPlayer.getAudioFormat();

			if (null != vFormat) {
				mediaItem.setWidth(vFormat.width);
				mediaItem.setHeight(vFormat.height);
				mediaItem.setBitRate(vFormat.bitrate);
				mediaItem.setVideoCodec(vFormat.codecs);
				mediaItem.setFrameRate(String.valueOf(vFormat.frameRate));
			}
			if (null != aFormat) {
				mediaItem.setChannels(aFormat.channelCount);
				mediaItem.setSampleRate(aFormat.sampleRate);
				mediaItem.setAudioCodec(aFormat.codecs);
			}

			// A failed cache write is only printed; playback goes on.
			try {
				VideoManager.getInstant().saveVideoInfoToCache(this);
			} catch (IOException e) {
				e.printStackTrace();
			}

			break;
		case ExoPlayer.STATE_BUFFERING:
			showLoading(true);

			break;
		case ExoPlayer.STATE_ENDED:
			// Reaching the end of the media closes the activity.
			finish();
			break;
		case ExoPlayer.STATE_IDLE:
			// An idle player needs a new prepare, so the next load() builds the source again.
			this.playerState = PLAYER_IDLE;
			break;
		default:
			break;
		}
	}

	@Override
	public void onPositionDiscontinuity() {
	}

	@Override
	public void onTimelineChanged(Timeline timeline, Object manifest) {
		// A null or empty timeline counts as not static; otherwise only the last window's
		// isDynamic flag decides.
		isTimelineStatic = timeline != null && timeline.getWindowCount() > 0
				&& !timeline.getWindow(timeline.getWindowCount() - 1, currentWindow).isDynamic;
	}

	@Override
	public void onPlayerError(ExoPlaybackException e) {
		Log.i(tag, "onPlayerError " + e.toString());
		// Renderer errors whose cause is a decoder-init failure get a specific message: without a
		// decoder name it is a decoder query failure, a missing secure decoder or no decoder for
		// the MIME type; with a name it is an instantiation failure. Other renderer causes pass
		// null, and non-renderer errors pass the exception message.
		String errorString = null;
		if (e.type == ExoPlaybackException.TYPE_RENDERER) {
			Exception cause = e.getRendererException();
			if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
				// Special case for decoder initialization failures.
				MediaCodecRenderer.DecoderInitializationException decoderInitializationException = (MediaCodecRenderer.DecoderInitializationException) cause;
				if (decoderInitializationException.decoderName == null) {
					if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
						errorString = getString(R.string.error_querying_decoders);
					} else if (decoderInitializationException.secureDecoderRequired) {
						errorString = getString(R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
					} else {
						errorString = getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
					}
				} else {
					errorString = getString(R.string.error_instantiating_decoder, decoderInitializationException.decoderName);
				}
			}
		} else {
			errorString = e.getMessage();
		}
		showRuntimeError(errorString);
	}

	@Override
	public void onTrackSelectionsChanged(TrackSelections<? extends MappingTrackSelector.MappedTrackInfo> trackSelections) {
		Log.i(tag, "onTrackSelectionsChanged");
		MappingTrackSelector.MappedTrackInfo trackInfo = trackSelections.info;
		// A toast appears when every track of that type is unplayable on this device.
		if (trackInfo.hasOnlyUnplayableTracks(C.TRACK_TYPE_VIDEO)) {
			showToast(R.string.error_unsupported_video);
		}
		if (trackInfo.hasOnlyUnplayableTracks(C.TRACK_TYPE_AUDIO)) {
			showToast(R.string.error_unsupported_audio);
		}

		if (trackSelections != null) {
			// The loop index is the renderer index; each renderer with at least one track group is
			// filed under its type, and if two renderers share a type the later one wins.
			for (int cnt = 0, len = trackSelections.length; cnt < len; cnt++) {
				TrackGroupArray trackGroupArray = trackSelections.info.getTrackGroups(cnt);
				if (trackGroupArray.length != 0) {
					int type = exoPlayer.getRendererType(cnt);
					switch (type) {
					case C.TRACK_TYPE_AUDIO:
						this.audioTrackIndex = cnt;
						break;
					case C.TRACK_TYPE_VIDEO:
						this.videoTrackIndex = cnt;
						break;
					case C.TRACK_TYPE_TEXT:
						this.textTrackIndex = cnt;
						break;
					default:
						break;
					}
				}
			}
		}

	}

	/**
	 * Builds "mPlayer/<versionName> (Linux;Android <release>) ExoPlayerLib/2.0.4", with "?" as the
	 * version if the package lookup fails.
	 */
	private String getUserAgent(Context context, String applicationName) {
		String versionName;
		try {
			String packageName = context.getPackageName();
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "?";
		}
		return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ") " + "ExoPlayerLib/2.0.4";
	}

	@Override
	protected View showPlayerControl() {
		// post defers the wiring to the view's message queue, after super has returned the layout.
		final View _vLayout = super.showPlayerControl();

		if (_vLayout != null) {
			_vLayout.post(new Runnable() {
				@Override
				public void run() {
					updatePlayerControl(_vLayout);
				}
			});
		}

		return _vLayout;
	}

	/**
	 * Rebinds every control each time the overlay shows; the play/pause switcher shows the pause
	 * button while play-when-ready is set.
	 */
	private void updatePlayerControl(View layout) {
		((TextView) layout.findViewById(R.id.tv_title)).setText(mediaItem.getTitle());
		(layout.findViewById(R.id.iv_back)).setOnClickListener(this);
		(layout.findViewById(R.id.iv_more)).setOnClickListener(this);
		(layout.findViewById(R.id.iv_lock)).setOnClickListener(this);
		(layout.findViewById(R.id.iv_previous)).setOnClickListener(this);
		(layout.findViewById(R.id.iv_forward)).setOnClickListener(this);
		(layout.findViewById(R.id.iv_adjust_screen)).setOnClickListener(this);
		(layout.findViewById(R.id.iv_play)).setOnClickListener(this);
		(layout.findViewById(R.id.iv_pause)).setOnClickListener(this);
		((SeekBar) layout.findViewById(R.id.seekbar)).setOnSeekBarChangeListener(this);
		((SeekBar) layout.findViewById(R.id.seekbar)).setMax(PROGRESS_BAR_MAX);

		(layout.findViewById(R.id.tv_decoder)).setOnClickListener(this);

		((ViewSwitcher) layout.findViewById(R.id.vs_play_pause)).setDisplayedChild(exoPlayer.getPlayWhenReady() ? ID_PAUSE_BTN : ID_PLAY_BTN);

		// Type 2 has no seekable progress
		if (mediaItem.getType() != 2) {
			// updateSeekbar also restarts the one-second refresh timer for this layout.
			layout.findViewById(R.id.progress_overlay).setVisibility(View.VISIBLE);
			updateSeekbar(layout);
		} else {
			layout.findViewById(R.id.progress_overlay).setVisibility(View.GONE);
		}

		// Only type 0 items get the subtitle button; all other types hide it.
		if (mediaItem.getType() == 0) {
			(layout.findViewById(R.id.iv_subtitle)).setOnClickListener(this);
		} else {
			(layout.findViewById(R.id.iv_subtitle)).setVisibility(View.GONE);
		}

	}

	/**
	 * Fills the time labels and thumb at once, then schedules a task with no delay and a 1000 ms
	 * period.
	 */
	private void updateSeekbar(View layout) {
		final TextView tvPlayTime;
		final TextView tvEntireTime;
		final SeekBar seekbar;

		tvPlayTime = ((TextView) layout.findViewById(R.id.tv_playing_time));
		tvEntireTime = ((TextView) layout.findViewById(R.id.tv_total_time));
		seekbar = ((SeekBar) layout.findViewById(R.id.seekbar));
		tvPlayTime.setText(StringUtils.convertMS(exoPlayer.getCurrentPosition()));
		tvEntireTime.setText(StringUtils.convertMS(exoPlayer.getDuration()));
		seekbar.setProgress(progressBarValue(exoPlayer.getCurrentPosition()));
		// Cancelling the earlier timer keeps repeated overlay showings from stacking refresh
		// tasks.
		if (timerUpdateSeekbar != null) {
			timerUpdateSeekbar.cancel();
		}
		timerUpdateSeekbar = new Timer();
		timerUpdateSeekbar.schedule(new TimerTask() {

			@Override
			public void run() {
				// Once idle or ended, the timer cancels itself. The update below still runs one
				// last time.
				// Read once: the UI thread may release the player or the timer and clear the field
				// meanwhile.
				SimpleExoPlayer player = exoPlayer;
				if (player != null && (player.getPlaybackState() == ExoPlayer.STATE_IDLE || player.getPlaybackState() == ExoPlayer.STATE_ENDED)) {
					Timer timer = timerUpdateSeekbar;
					if (timer != null) {
						timer.cancel();
					}
				}
				// Timer threads cannot touch views, so the update is posted to the UI thread,
				// which checks dragging and exoPlayer again there.
				Runnable runUpdateSeekbarInterface = new Runnable() {
					@Override
					public void run() {
						if (!dragging && exoPlayer != null) {
							if (tvPlayTime != null) {
								tvPlayTime.setText(StringUtils.convertMS(exoPlayer.getCurrentPosition()));
							}
							if (seekbar != null) {
								seekbar.setProgress(progressBarValue(exoPlayer.getCurrentPosition()));
							}
						}
					}
				};
				runOnUiThread(runUpdateSeekbarInterface);

			}
		}, 0, 1000);
	}

	/**
	 * Maps milliseconds onto the 0..1000 scale: position 30000 of 120000 gives 30000*1000/120000 =
	 * 250. An unset or zero duration gives 0, which avoids dividing by zero.
	 */
	private int progressBarValue(long position) {
		long duration = exoPlayer == null ? C.TIME_UNSET : exoPlayer.getDuration();
		return duration == C.TIME_UNSET || duration == 0 ? 0 : (int) ((position * PROGRESS_BAR_MAX) / duration);
	}

	@Override
	public void onClick(View view) {
		// While locked, a tap on the player surface asks to unlock instead of showing the
		// controls.
		super.onClick(view);
		switch (view.getId()) {
		case R.id.rl_player:
			if (bLocked) {
				showUnlockDialog();
			} else {
				showPlayerControl();
			}

			break;

		case R.id.iv_back:
			dismissPlayerControl();
			finish();
			break;
		case R.id.iv_play:
			// load() resumes playback, or prepares again if the player went idle, and the switcher
			// flips to the pause button.
			load();
			((ViewSwitcher) view.getParent()).setDisplayedChild(ID_PAUSE_BTN);
			break;
		case R.id.iv_pause:
			exoPlayer.setPlayWhenReady(false);
			((ViewSwitcher) view.getParent()).setDisplayedChild(ID_PLAY_BTN);
			break;
		case R.id.iv_video_track:
			// The dialogs get the renderer index recorded from the last selection, which can still
			// be C.INDEX_UNSET.
			trackSelectionHelper.showSelectionDialog(this, "Video", trackSelector.getCurrentSelections().info, videoTrackIndex);

			break;
		case R.id.iv_audio_track:
			trackSelectionHelper.showSelectionDialog(this, "Audio", trackSelector.getCurrentSelections().info, audioTrackIndex);
			break;
		case R.id.iv_subtitle:
			trackSelectionHelper.showSelectionDialog(this, "Subtitle", trackSelector.getCurrentSelections().info, textTrackIndex);
			break;

		case R.id.iv_lock:
			// Locking hides the overlay; later taps on rl_player go to showUnlockDialog.
			bLocked = true;
			dismissPlayerControl();
			showNotification("Locked");
			break;

		case R.id.iv_adjust_screen:
			// Resizing only applies while READY; each tap steps to nextResizeMode and names it in
			// a notification.
			if (exoPlayer.getPlaybackState() == ExoPlayer.STATE_READY) {
				dismissPlayerControl();
				exoPlayerView.setResizeMode(exoPlayerView.nextResizeMode());
				showNotification(exoPlayerView.getResizeModeStr());
			}
			break;

		case R.id.iv_previous:
			dismissPlayerControl();
			// false steps back and true steps forward through changePlayback.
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

	private void showSubtitleDialog() {
		dismissPlayerControl();
		// Offers the loaded subtitle's title, preselected, or "Disable"; either choice rebuilds
		// playback through controlSubtitle. The positive button calls searchSubtitle and the
		// negative one calls findSubtitleFromSdcard.
		String _sSubName = mediaItem.getSubtitleItem().sTitle;
		String[] _arraySub = new String[] { _sSubName, "Disable" };
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Subtitle").setSingleChoiceItems(_arraySub, 0, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					EXOPlayerActivity.this.controlSubtitle(true);
				} else {
					EXOPlayerActivity.this.controlSubtitle(false);
				}
				dialog.dismiss();
			}
		}).setPositiveButton("Search Sub", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EXOPlayerActivity.this.searchSubtitle();
			}
		}).setNegativeButton("Sub File", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				EXOPlayerActivity.this.findSubtitleFromSdcard();
			}
		}).create();

		dialog.show();
	}

	@Override
	protected void controlSubtitle(boolean isShow) {
		CLog.i(tag, "controlSubtitle");
		super.controlSubtitle(isShow);
		// The subtitle track is part of the merged source, so a toggle needs release and a fresh
		// prepare; with a static timeline, load() then seeks back to the position that
		// releasePlayer saved.
		bShowSubtitle = isShow;
		releasePlayer();
		load();
	}

	@Override
	protected void nextMedia(MediaItem item) {
		super.nextMedia(item);
		// Like a new intent, the new item starts at its beginning, not at the old item's place.
		this.isTimelineStatic = false;
		// The intent extras now describe the new item, then release and load prepare a fresh
		// source.
		getIntent().putExtra("VideoPath", item.getUrl());
		getIntent().putExtra("Type", item.getType());
		releasePlayer();
		load();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		dragging = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {
		dragging = false;
		// Seeking happens only when the thumb is released, since onProgressChanged does nothing.
		exoPlayer.seekTo(positionValue(seekbar.getProgress()));
	}

	/**
	 * Reverses progressBarValue: progress 250 of a 120000 ms duration gives 250*120000/1000 =
	 * 30000 ms; the product is computed as a long because duration is a long.
	 */
	private long positionValue(int progress) {
		long duration = exoPlayer == null ? C.TIME_UNSET : exoPlayer.getDuration();
		return duration == C.TIME_UNSET ? 0 : ((progress * duration) / PROGRESS_BAR_MAX);
	}

}
