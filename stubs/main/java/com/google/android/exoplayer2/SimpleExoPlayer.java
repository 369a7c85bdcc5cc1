// Stand-in for ExoPlayer r2.0.4 SimpleExoPlayer: plays and draws nothing, but prepares its source (reading the media's
// real facts), selects tracks and reports timeline, selections and states to its listeners on the main looper; the
// position follows the clock while playing and the end of the media ends playback.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelections;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements ExoPlayer {
    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    /** Renderers: video, audio, text. */
    private static final int[] RENDERER_TYPES = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT};
    /** Codecs (FFmpeg names) that Android's decoders play. */
    private static final List<String> DECODERS = Arrays.asList("h264", "hevc", "mpeg4", "h263", "vp8", "vp9",
            "aac", "mp3", "opus", "vorbis", "flac", "amr_nb", "amr_wb", "pcm_s16le");

    /**
     * Listeners are always called on the main looper here, whereas ExoPlayer reports events on the
     * looper of the thread that created the player.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private final MappingTrackSelector trackSelector;
    private VideoListener videoListener;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private Timeline timeline;
    private long durationMs = C.TIME_UNSET;
    private long positionMs;
    private long positionRealtimeMs;
    private TrackGroupArray[] trackGroups;
    private boolean[][] supported;
    private TrackSelections<MappingTrackSelector.MappedTrackInfo> selections;
    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            positionMs = durationMs;
            setPlaybackState(STATE_ENDED);
        }
    };

    SimpleExoPlayer(MappingTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
        trackSelector.init(new Runnable() {
            @Override
            public void run() {
                if (trackGroups != null) {
                    selectTracks();
                }
            }
        });
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public void prepare(final MediaSource mediaSource) {
        handler.removeCallbacksAndMessages(null);
        timeline = null;
        trackGroups = null;
        selections = null;
        durationMs = C.TIME_UNSET;
        positionMs = 0;
        playbackState = STATE_IDLE;
        handler.post(new Runnable() {
            @Override
            public void run() {
                setPlaybackState(STATE_BUFFERING);
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The media is read on the main thread here, while ExoPlayer prepares sources on
                // its own playback thread.
                load(mediaSource);
            }
        });
    }

    private void load(MediaSource mediaSource) {
        List<Format> formats = new ArrayList<>();
        try {
            durationMs = mediaSource.prepareSource(formats);
        } catch (IOException e) {
            for (EventListener listener : listeners) {
                listener.onPlayerError(ExoPlaybackException.createForSource(e));
            }
            setPlaybackState(STATE_IDLE);
            return;
        }
        timeline = new Timeline(durationMs);
        for (EventListener listener : listeners) {
            listener.onTimelineChanged(timeline, null);
        }
        trackGroups = new TrackGroupArray[RENDERER_TYPES.length];
        supported = new boolean[RENDERER_TYPES.length][];
        for (int r = 0; r < RENDERER_TYPES.length; r++) {
            List<TrackGroup> groups = new ArrayList<>();
            for (Format format : formats) {
                if (trackType(format) == RENDERER_TYPES[r]) {
                    groups.add(new TrackGroup(format));
                }
            }
            trackGroups[r] = new TrackGroupArray(groups.toArray(new TrackGroup[0]));
            supported[r] = new boolean[groups.size()];
            for (int g = 0; g < groups.size(); g++) {
                Format format = groups.get(g).getFormat(0);
                // Support comes from a fixed codec list here, with text always supported, rather
                // than from a query of the device's decoders as in ExoPlayer.
                supported[r][g] = RENDERER_TYPES[r] == C.TRACK_TYPE_TEXT || DECODERS.contains(format.codecs);
            }
        }
        selectTracks();
        setPlaybackState(STATE_READY);
    }

    private static int trackType(Format format) {
        String mime = format.sampleMimeType;
        return mime.startsWith("video/") ? C.TRACK_TYPE_VIDEO
                : mime.startsWith("audio/") ? C.TRACK_TYPE_AUDIO : C.TRACK_TYPE_TEXT;
    }

    private void selectTracks() {
        selections = trackSelector.selectTracks(RENDERER_TYPES, trackGroups, supported);
        trackSelector.onSelectionActivated(selections);
        Format video = getVideoFormat();
        if (video != null && videoListener != null) {
            // Fires as soon as tracks are selected, with rotation 0 and pixel ratio 1, whereas
            // ExoPlayer reports the size once the video decoder outputs frames.
            videoListener.onVideoSizeChanged(video.width, video.height, 0, 1f);
        }
    }

    private Format selectedFormat(int rendererIndex) {
        TrackSelection selection = selections == null ? null : selections.get(rendererIndex);
        return selection == null ? null : selection.getTrackGroup().getFormat(selection.getSelectedIndexInTrackGroup());
    }

    public Format getVideoFormat() {
        return selectedFormat(0);
    }

    public Format getAudioFormat() {
        return selectedFormat(1);
    }

    public int getRendererType(int index) {
        return RENDERER_TYPES[index];
    }

    private void setPlaybackState(int state) {
        positionMs = getCurrentPosition();
        positionRealtimeMs = SystemClock.elapsedRealtime();
        playbackState = state;
        scheduleEnd();
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    /** While playing, the end of the media is due after the time left. */
    private void scheduleEnd() {
        handler.removeCallbacks(end);
        if (playWhenReady && playbackState == STATE_READY) {
            handler.postDelayed(end, Math.max(0, durationMs - positionMs));
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            positionMs = getCurrentPosition();
            positionRealtimeMs = SystemClock.elapsedRealtime();
            this.playWhenReady = playWhenReady;
            scheduleEnd();
            for (EventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, playbackState);
            }
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void seekTo(long positionMs) {
        this.positionMs = durationMs == C.TIME_UNSET ? positionMs : Math.max(0, Math.min(positionMs, durationMs));
        positionRealtimeMs = SystemClock.elapsedRealtime();
        scheduleEnd();
        for (EventListener listener : listeners) {
            listener.onPositionDiscontinuity();
        }
    }

    public long getCurrentPosition() {
        if (playWhenReady && playbackState == STATE_READY) {
            return Math.min(durationMs, positionMs + SystemClock.elapsedRealtime() - positionRealtimeMs);
        }
        return positionMs;
    }

    public long getDuration() {
        return durationMs;
    }

    public int getCurrentWindowIndex() {
        return 0;
    }

    public Timeline getCurrentTimeline() {
        return timeline;
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        playbackState = STATE_IDLE;
    }
}
