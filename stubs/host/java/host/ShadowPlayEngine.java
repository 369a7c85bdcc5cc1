// Stands in for the native engine (libengine, libmp3lame) behind com.bridalio.engine.PlayEngine under Robolectric.
package host;

import com.bridalio.core.Constants;
import com.bridalio.core.Error;
import com.bridalio.engine.PlayEngine;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Decodes, draws and sounds nothing, but plays a link as PlayEngine's Java side expects, on a
 * thread of its own: connecting (1), the link resolved by PlayEngine.decryptLink, the stream's
 * facts read by ffprobe and reported, playing (2) while a clock runs, then idle (0) with EOF
 * "eof file" at the end, with STREAM when the link cannot be opened, or through stopping (3) when
 * stopped.
 */
@Implements(PlayEngine.class)
public class ShadowPlayEngine {
    @RealObject
    private PlayEngine engine;
    private boolean passthrough;
    private volatile Session session;

    /** One link being played; a new link gets a new session, so an ending one cannot disturb it. */
    private class Session extends Thread {
        final String link;
        volatile boolean stop;
        volatile boolean timedOut;
        volatile float duration; // seconds, 0 when unknown (a live stream plays until stopped)
        float position; // seconds at `since`
        long since = System.nanoTime();
        volatile boolean paused;

        Session(String link) {
            super("engine " + link);
            setDaemon(true);
            this.link = link;
        }

        synchronized float time() {
            float t = paused ? position : position + (System.nanoTime() - since) / 1e9f;
            return duration > 0 ? Math.min(t, duration) : t;
        }

        synchronized void moveTo(float t, boolean pause) {
            position = t;
            since = System.nanoTime();
            paused = pause;
        }

        @Override
        public void run() {
            engine.updateInterfaceForEngine(Constants.ENGINE_CONNECTING, Error.NONE, false, null);
            String url = engine.decryptLink(link);
            Map<String, String> facts;
            try {
                if (url == null) throw new IllegalArgumentException("no link");
                facts = Ffprobe.probe(url);
            } catch (IllegalArgumentException e) {
                facts = null;
            }
            if (timedOut) {
                engine.updateInterfaceForEngine(Constants.ENGINE_IDLE, Error.CONNECTIONTIMEOUT, false, "Connection timeout");
                return;
            }
            if (facts == null && !stop) {
                engine.updateInterfaceForEngine(Constants.ENGINE_IDLE, Error.STREAM, false, "Cannot open the stream");
                return;
            }
            if (!stop) {
                duration = number(facts, "duration") / 1000f;
                int sampleRate = number(facts, "sample_rate");
                int channels = number(facts, "channels");
                if (sampleRate > 0) {
                    engine.initAudioFromEngine(sampleRate, channels, 16, passthrough);
                }
                engine.updateVideoInfomationFromEngine(number(facts, "bitrate"), number(facts, "video_width"),
                        number(facts, "video_height"), facts.get("video_codec"), facts.get("audio_codec"), channels,
                        number(facts, "framerate"), sampleRate);
                moveTo(0, false);
                engine.updateInterfaceForEngine(Constants.ENGINE_PLAYING, Error.NONE, facts.containsKey("video_codec"), null);
                while (!stop && (duration <= 0 || time() < duration)) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        stop = true;
                    }
                }
            }
            if (stop) {
                engine.updateInterfaceForEngine(Constants.ENGINE_STOPPING, Error.NONE, false, null);
                engine.stopDrawBitmapAndPlayAudio();
                engine.updateInterfaceForEngine(Constants.ENGINE_IDLE, Error.NONE, false, null);
            } else {
                engine.stopDrawBitmapAndPlayAudio();
                engine.updateInterfaceForEngine(Constants.ENGINE_IDLE, Error.EOF, false, "eof file");
            }
        }
    }

    private static int number(Map<String, String> facts, String key) {
        try {
            return (int) Double.parseDouble(facts.get(key));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    @Implementation
    protected void playStreamURL(Object[] links, String link, String captureType) {
        session = new Session((String) links[0]);
        session.start();
    }

    @Implementation
    protected void normalStopEngine() {
        Session s = session;
        if (s != null) s.stop = true;
    }

    @Implementation
    protected void forceStopEngine() {
        normalStopEngine();
    }

    @Implementation
    protected void killStopEngine() {
        normalStopEngine();
    }

    /** The connect timer ran out while connecting: the link ends with CONNECTIONTIMEOUT. */
    @Implementation
    protected void connectTimeout() {
        Session s = session;
        if (s != null && engine.getEngineState() == Constants.ENGINE_CONNECTING) s.timedOut = true;
    }

    @Implementation
    protected void setPassthrough(boolean passthrough) {
        this.passthrough = passthrough;
    }

    @Implementation
    protected float getCurrentTime() {
        Session s = session;
        return s == null ? 0 : s.time();
    }

    @Implementation
    protected float getCurrentDuration() {
        Session s = session;
        return s == null ? 0 : s.duration;
    }

    @Implementation
    protected void setPauseEngine(boolean pause) {
        Session s = session;
        if (s != null) s.moveTo(s.time(), pause);
    }

    @Implementation
    protected boolean isPausing() {
        Session s = session;
        return s != null && s.paused;
    }

    /** The player passes the fraction of the duration to go to (0.25 is a quarter in). */
    @Implementation
    protected void seekTo(float fraction) {
        Session s = session;
        if (s != null && s.duration > 0) s.moveTo(fraction * s.duration, s.paused);
    }
}
