/*
 * Drives LiveStreamPlayerActivity under Robolectric with native graphics in a fixed landscape
 * size, while the playback engine and its timers run in real time. A class-rule folder receives
 * two mpeg4/AC3 clips rendered once by ffmpeg, plus an .srt next to the longer one, and setUp
 * passes that folder to host.Host.setUp before every test. Each test opens the player through
 * open, which keeps the controller and activity in fields so the @After step can back out and
 * destroy them even when a test stops early. until is the one way to wait: it idles the main
 * looper and sleeps until a condition holds or 20 s pass.
 */
package com.synerex.cyrenex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bridalio.core.Error;
import com.bridalio.view.GLScreenView;
import com.bridalio.view.LiveStreamPlayer;
import com.bridalio.view.SWScreenView;
import com.mxnplayer.android.R;
import com.sun.net.httpserver.HttpServer;
import com.synerex.cyrenex.controller.ActivityController;
import com.synerex.cyrenex.controller.VideoManager;
import com.synerex.cyrenex.core.VideoItem;
import com.synerex.cyrenex.utils.FFmpegMediaMetadataRetrieverUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The live-stream player's jobs, each started as the app starts it, on media made here with ffmpeg. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w731dp-h411dp-land-xhdpi")
public class LiveStreamPlayerActivityTest {
    /**
     * Created before makeMedia runs and deleted after the class, so every test shares the same
     * media.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /** clip.mkv (30 s) with clip.srt beside it, short.mkv (2 s): 320x240, AC3 stereo 44.1 kHz. */
    private static File media;
    private Application app;
    private File video;
    /**
     * Fully qualified because the name ActivityController is taken by the app's own imported
     * class.
     */
    private org.robolectric.android.controller.ActivityController<LiveStreamPlayerActivity> controller;
    private LiveStreamPlayerActivity player;

    @BeforeClass
    public static void makeMedia() throws Exception {
        // The media sits in a storage subfolder of the class-rule folder.
        media = tmp.newFolder("storage");
        makeVideo("clip.mkv", 30);
        makeVideo("short.mkv", 2);
        Files.write(new File(media, "clip.srt").toPath(),
                "1\n00:00:00,000 --> 00:00:30,000\nHello <b>there</b>\n".getBytes("UTF-8"));
    }

    private static void makeVideo(String name, int seconds) throws Exception {
        // A 10 fps 320x240 test pattern plus a 440 Hz sine, encoded as mpeg4 with two-channel AC3;
        // the tests check width 320, height 240 and 2 channels against these arguments.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=size=320x240:rate=10:duration=" + seconds, "-f", "lavfi", "-i",
                "sine=frequency=440:duration=" + seconds, "-c:v", "mpeg4", "-c:a", "ac3", "-ac", "2",
                new File(media, name).getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host.Host.setUp(app, media);
        // clip.mkv under the storage directory, the file openVideo plays.
        video = new File(Environment.getExternalStorageDirectory(), "clip.mkv");
    }

    /** Back (stopping the engine first) until the player finishes, then its end of life. */
    @After
    public void leave() {
        // Back first so the player stops its engine, then wait for the finish before the lifecycle
        // ends. Tests also call this directly; controller is reset to null and the finished player
        // is skipped, so running it again does nothing.
        if (player != null && !player.isFinishing()) {
            player.onBackPressed();
            until(player::isFinishing);
        }
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /** Runs the main looper until the condition holds (engine and timers run in real time). */
    private static void until(BooleanSupplier condition) {
        // The deadline is 20 s from the first call; each round checks the condition, idles, then
        // sleeps 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle so work posted alongside the condition is applied before the test reads
        // views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LiveStreamPlayerActivity open(Intent intent) {
        controller = Robolectric.buildActivity(LiveStreamPlayerActivity.class, intent).setup();
        player = controller.get();
        return player;
    }

    private LiveStreamPlayerActivity openVideo() {
        // Type 0 is used for a local file and Type 2 in openStream for a network URL; both pass
        // the location as VideoPath.
        return open(new Intent(app, LiveStreamPlayerActivity.class).putExtra("VideoPath", video.getPath()).putExtra("Type", 0));
    }

    private LiveStreamPlayerActivity openStream(String url) {
        return open(new Intent(app, LiveStreamPlayerActivity.class).putExtra("VideoPath", url).putExtra("Type", 2));
    }

    private void untilPlaying(LiveStreamPlayerActivity a) {
        // Playing alone is not enough: the loading overlay rl_loading must also be gone from the
        // view tree.
        until(() -> a.liveStreamPlayer.isPlaying() && a.findViewById(R.id.rl_loading) == null);
    }

    private static String text(View root, int id) {
        // A null root or a view that is not a TextView gives null, so an equals check against it
        // simply stays false while the views are missing.
        View v = root == null ? null : root.findViewById(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    private View showControls(LiveStreamPlayerActivity a) {
        // Tapping the player surface opens the control dialog; the field stays null until it
        // appears.
        a.findViewById(R.id.livestreamplayerid).performClick();
        until(() -> a.dialogPlayerControl != null);
        return a.dialogPlayerControl.findViewById(R.id.rl_player_control);
    }

    @Test
    public void playsALocalAc3VideoToItsEnd() throws Exception {
        File shortVideo = new File(video.getParentFile(), "short.mkv");
        // A plain activity launches playback, so the intent produced by playVideo can be read from
        // its shadow.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        VideoItem item = VideoItem.loadInfoFromFile(app, shortVideo, FFmpegMediaMetadataRetrieverUtils.sharedInstant());
        // Goes through the app's own launch path to show that a local item is sent to this player.
        ActivityController.getInstant().playVideo(home, item);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LiveStreamPlayerActivity.class.getName(), next.getComponent().getClassName());

        LiveStreamPlayerActivity a = open(next);
        // short.mkv lasts 2 s, so reaching the end finishes the activity on its own.
        until(a::isFinishing);
        assertEquals(320, a.mediaItem.getWidth());
        assertEquals(240, a.mediaItem.getHeight());
        assertEquals(2, a.mediaItem.getChannels());
        assertEquals(44100, a.mediaItem.getSampleRate());
        assertTrue(a.mediaItem.getBitRate() > 0);
        assertEquals("0:02", a.mediaItem.getDuration());
        // The facts read during playback are also written to the cache under the file path.
        assertEquals(2, VideoManager.getInstant().getVideoInfoFromCacheByUrl(app, shortVideo.getPath()).getChannels());
        assertEquals(Error.EOF, a.liveStreamPlayer.getEngine().getLastErrorCode());
        // Reaching the end is recorded as Error.EOF but must not be shown to the user as an eof
        // toast.
        assertNotEquals("eof file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playsAStreamServedOnLoopbackAndLeavesADeadOneWithTheEngineMessage() throws Exception {
        // Port 0 lets the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] body = Files.readAllBytes(new File(media, "clip.mkv").toPath());
        CountDownLatch connectingSeen = new CountDownLatch(1);
        server.createContext("/live/clip.mkv", ex -> {
            try {
                // Holds the response until the test has seen the Connecting text, so the loading
                // state is observed before any data arrives; the wait gives up after 20 s.
                connectingSeen.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            LiveStreamPlayerActivity a = openStream("http://127.0.0.1:" + server.getAddress().getPort() + "/live/clip.mkv");
            until(() -> "Connecting".equals(text(a.liveStreamPlayer, R.id.tv_loading_text)));
            connectingSeen.countDown();
            untilPlaying(a);
            assertEquals(320, a.mediaItem.getWidth());
            assertEquals(3, shadowOf(a).getResultCode());
        } finally {
            // Inside finally so the player is closed and the server stopped even when an assertion
            // fails.
            leave();
            server.stop(0);
        }

        int port;
        // Binding and closing a socket yields a loopback port with nothing listening, so the
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        LiveStreamPlayerActivity dead = openStream("http://127.0.0.1:" + port + "/live/none.ts");
        until(dead::isFinishing);
        assertEquals(Error.STREAM, dead.liveStreamPlayer.getEngine().getLastErrorCode());
        assertEquals("Cannot open the stream", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void controlsSeekPauseResizeAndBackStopsFirst() {
        LiveStreamPlayerActivity a = openVideo();
        untilPlaying(a);
        View c = showControls(a);
        assertEquals("clip", text(c, R.id.tv_title));
        assertEquals("Hardware", text(c, R.id.tv_decoder));
        SeekBar seekbar = c.findViewById(R.id.seekbar);
        // A max of 30 matches the 30 s clip, so the bar counts whole seconds.
        assertEquals(30, seekbar.getMax());

        c.findViewById(R.id.iv_pause).performClick();
        assertTrue(a.liveStreamPlayer.isPausing());
        // Setting progress 24 and ending the touch seeks to 24 s, checked to within 0.1 s.
        seekbar.setProgress(24);
        a.onStopTrackingTouch(seekbar);
        assertEquals(24f, a.liveStreamPlayer.getEngine().getCurrentTime(), 0.1f);

        c.findViewById(R.id.iv_adjust_screen).performClick();
        assertEquals("Crop", text(a.findViewById(R.id.rl_notification), R.id.tv_info));

        // Back does not finish at once: the engine is stopped first and the finish follows, which
        // until waits for.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        until(a::isFinishing);
        // A back pressed by the user ends with no error recorded.
        assertEquals(Error.NONE, a.liveStreamPlayer.getEngine().getLastErrorCode());
    }

    @Test
    public void decoderDialogSwapsTheScreenAndSavesTheChoice() {
        // Key 6 holds the decoder choice as a string and starts at "2", shown as Software; key 4
        // is set true, and the player then shows the Passthrough on toast.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("6", "2").putBoolean("4", true).commit();
        LiveStreamPlayerActivity a = openVideo();
        assertEquals(2, a.liveStreamPlayer.getDecoder());
        untilPlaying(a);
        until(() -> ShadowToast.showedToast("Passthrough on"));

        View c = showControls(a);
        assertEquals("Software", text(c, R.id.tv_decoder));
        c.findViewById(R.id.tv_decoder).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 switches to decoder 1, shown as Software+ and drawn on a GLScreenView, and saves
        // "1" under key 6.
        shadowOf(dialog).clickOnItem(1);
        assertTrue(a.liveStreamPlayer.findViewById(LiveStreamPlayer.ID_SCREEN_VIEW) instanceof GLScreenView);
        assertEquals("Software+", text(c, R.id.tv_decoder));
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("6", null));
        leave();

        // A fresh player reads the saved choice back and starts on decoder 1 with the GL screen.
        LiveStreamPlayerActivity again = openVideo();
        assertEquals(1, again.liveStreamPlayer.getDecoder());
        assertTrue(again.liveStreamPlayer.findViewById(LiveStreamPlayer.ID_SCREEN_VIEW) instanceof GLScreenView);
    }

    @Test
    public void softwareScreenReadsAFrameAgainUntilTheNextComes() {
        LiveStreamPlayerActivity a = openVideo();
        untilPlaying(a);
        a.liveStreamPlayer.changeDecoder(2); // "Software", as the decoder dialog sets it
        SWScreenView sw = (SWScreenView) a.liveStreamPlayer.findViewById(LiveStreamPlayer.ID_SCREEN_VIEW);
        // The buffer holds 320 * 240 * 4 bytes, one frame at the clip's size with four bytes per
        // pixel.
        a.liveStreamPlayer.updateScreenWithData(ByteBuffer.allocate(320 * 240 * 4)); // a frame as the engine hands it on
        shadowOf(Looper.getMainLooper()).idle();
        // Read twice: the frame must still be there on the second read, since no newer frame has
        // replaced it.
        assertNotNull(sw.getVideoFrame());
        assertNotNull(sw.getVideoFrame());
    }

    @Test
    public void subtitleBesideTheVideoShowsAndTheDialogTurnsItOff() throws Exception {
        LiveStreamPlayerActivity a = openVideo();
        until(() -> ShadowToast.showedToast("Subtitle added"));
        until(() -> "Hello there".equals(text(a.liveStreamPlayer, R.id.tv_subtitle)));
        // Pausing the engine holds the picture still for the screenshot.
        a.liveStreamPlayer.getEngine().setPauseEngine(true);
        View decor = a.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // The screenshot is written to target/lsp-subtitle.png; nothing asserts on it, and the
        // target directory has to exist for the write to succeed.
        try (FileOutputStream out = new FileOutputStream(new File("target", "lsp-subtitle.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        showControls(a).findViewById(R.id.iv_subtitle).performClick();
        // Item 1 turns the subtitle off and clears its text; item 0, chosen later, turns it back
        // on.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertFalse(a.liveStreamPlayer.isSubtitleAvailable());
        assertEquals("", text(a.liveStreamPlayer, R.id.tv_subtitle));
        // Waits for the control dialog to close before opening it again; iv_subtitle must stay
        // visible while the subtitle is off.
        until(() -> a.dialogPlayerControl == null);
        View sub = showControls(a).findViewById(R.id.iv_subtitle);
        assertEquals(View.VISIBLE, sub.getVisibility());
        sub.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        until(() -> "Hello there".equals(text(a.liveStreamPlayer, R.id.tv_subtitle)));
        leave();

        // Replacing the .srt with text that is not a subtitle makes the next open report a failure
        // toast; String.valueOf keeps a null toast text from throwing.
        Files.write(new File(video.getParentFile(), "clip.srt").toPath(), "not a subtitle\n".getBytes("UTF-8"));
        openVideo();
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Failed to add the subtitle"));
    }

    @Test
    public void aPhoneCallPausesPlayback() {
        LiveStreamPlayerActivity a = openVideo();
        untilPlaying(a);
        // Setting the shadow call state to ringing must pause playback at once, with no further
        // waiting.
        shadowOf((TelephonyManager) a.getSystemService(Activity.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        assertTrue(a.liveStreamPlayer.isPausing());
    }
}
