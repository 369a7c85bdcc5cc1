/*
 * Plays real clips through the EXO player activity under Robolectric. The first call to media()
 * runs ffmpeg to make two 2-second 320x240 H.264/AAC videos, a one-caption SRT beside the first, a
 * text file and a fake MP4, and later tests reuse that folder. play() opens the player the way the
 * library does, through ActivityController and the intent it starts, and controls() taps the video
 * surface to get the control dialog whose buttons the tests press. Tests advance the main looper's
 * clock to reach the end of playback and timed hiding, and read results from mediaItem, exoPlayer,
 * trackSelector, toasts and dialogs.
 */
package com.synerex.cyrenex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.mxnplayer.android.R;
import com.synerex.cyrenex.controller.ActivityController;
import com.synerex.cyrenex.controller.VideoManager;
import com.synerex.cyrenex.core.VideoItem;
import com.synerex.cyrenex.fragment.SubsceneMovieSearchFragment;
import com.synerex.cyrenex.fragment.VideoInfoWhenPlayFragment;
import com.synerex.cyrenex.utils.FFmpegMediaMetadataRetrieverUtils;
import com.synerex.cyrenex.utils.StringUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The EXO player on real 2 s videos: Movies/a.mp4 with a.srt beside it, Movies/b.mp4, Bad/broken.mp4. */
@RunWith(RobolectricTestRunner.class)
public class EXOPlayerTest {
    /**
     * Static, so the ffmpeg output is made once per JVM and shared by every test of the class.
     */
    private static File media;
    private Application app;
    private File movies;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Host receives the generated folder, and the tests then look for Movies under the
        // external storage directory.
        host.Host.setUp(app, media());
        movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        // The VideoManager singleton outlives a test, so videos added by one test would still be
        // listed in the next. The list may also be null before anything has set it.
        if (VideoManager.getInstant().getListVideo() != null) {
            VideoManager.getInstant().getListVideo().clear();
        }
    }

    /**
     * Synchronized lazy creation. Each ffmpeg exit code is asserted to be 0, so without a working
     * ffmpeg on the PATH every test fails here.
     */
    private static synchronized File media() throws Exception {
        if (media == null) {
            File dir = Files.createTempDirectory("exo").toFile();
            new File(dir, "Movies").mkdirs();
            new File(dir, "Bad").mkdirs();
            for (String name : new String[]{"a.mp4", "b.mp4"}) {
                // Two lavfi sources, a 2 s test pattern at 25 fps and a 2 s sine tone, are encoded
                // with libx264 and aac. -y overwrites any old file, and inheritIO sends ffmpeg's
                // messages to the test output.
                assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                        "testsrc=d=2:s=320x240:r=25", "-f", "lavfi", "-i", "sine=d=2", "-c:v", "libx264", "-c:a", "aac",
                        new File(dir, "Movies/" + name).getPath()).inheritIO().start().waitFor());
            }
            Files.write(new File(dir, "Movies/a.srt").toPath(), "1\n00:00:00,000 --> 00:00:01,000\nHello\n".getBytes());
            Files.write(new File(dir, "Movies/notes.txt").toPath(), "not a subtitle".getBytes());
            Files.write(new File(dir, "Bad/broken.mp4").toPath(), "this is not a video".getBytes());
            // Assigned only after every file exists, so a failure part way leaves media null and
            // the next call builds the folder again.
            media = dir;
        }
        return media;
    }

    /**
     * Runs only the work already due on the main looper and does not move its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the player as the library does on a tap: ActivityController routes the item. */
    private EXOPlayerActivity play(VideoItem item) {
        // A plain activity acts as the caller so that its shadow records the started intent;
        // Robolectric does not launch that activity by itself.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityController.getInstant().playVideo(from, item);
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(EXOPlayerActivity.class.getName(), started.getComponent().getClassName());
        // setup() carries the player through creation and resume, and idle() then runs the
        // preparation work it posted.
        EXOPlayerActivity player = Robolectric.buildActivity(EXOPlayerActivity.class, started).setup().get();
        idle();
        return player;
    }

    private EXOPlayerActivity play(String name) {
        return play(new VideoItem(new File(movies, name).getPath(), 0));
    }

    /** A tap on the player: the control dialog, filled in once attached. */
    private Dialog controls(EXOPlayerActivity player) {
        player.findViewById(R.id.rl_player).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search of the view tree for a TextView whose characters equal the string, so
     * styled text also matches. A view that is not a ViewGroup ends the loop at once through the
     * instanceof check.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static String[] items(AlertDialog dialog) {
        // The shadow keeps the items the dialog was built with, turned into Strings here so they
        // compare with lists of literals.
        CharSequence[] items = shadowOf(dialog).getItems();
        return Arrays.stream(items).map(CharSequence::toString).toArray(String[]::new);
    }

    private static void choose(PopupMenu popup, int id) {
        Menu menu = popup.getMenu();
        // Calls the popup's listener directly with the menu item, as a tap would, then runs the
        // work that the choice posted.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(id));
        idle();
    }

    @Test
    public void playsToTheEndCopyingFactsAndLoadsTheSubtitleBeside() throws Exception {
        EXOPlayerActivity player = play("a.mp4");
        // Once the clip is prepared, the loading view is made INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, player.findViewById(R.id.rl_loading).getVisibility());
        // These facts are read from the file during loading and stored on mediaItem. The frame
        // rate comes back as the string "25.0".
        assertEquals(320, player.mediaItem.getWidth());
        assertEquals(240, player.mediaItem.getHeight());
        assertEquals("h264", player.mediaItem.getVideoCodec());
        assertEquals("aac", player.mediaItem.getAudioCodec());
        assertEquals(44100, player.mediaItem.getSampleRate());
        assertEquals("25.0", player.mediaItem.getFrameRate());
        // The facts are also cached in VideoManager, keyed by the file's URL.
        assertEquals(320, VideoManager.getInstant().getVideoInfoFromCacheByUrl(app, player.mediaItem.getUrl()).getWidth());
        assertEquals(new File(movies, "a.srt"), player.mediaItem.getSubtitleItem().sLocalFile);
        // Index 2 is the selection that the subtitle dialog's Disable clears in the track dialog
        // test, so non-null here means the SRT beside the video was picked up.
        assertNotNull(player.trackSelector.getCurrentSelections().get(2));

        // At 1.5 s into the 2 s clip the player is still open. One more second passes the end, and
        // the activity finishes on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(player.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(player.isFinishing());

        EXOPlayerActivity plain = play("b.mp4");
        // b.mp4 has no SRT beside it, so there is no subtitle item and no selection at index 2.
        assertNull(plain.mediaItem.getSubtitleItem());
        assertNull(plain.trackSelector.getCurrentSelections().get(2));
    }

    @Test
    public void brokenFileOfTheLibraryShowsThePlayersErrorAndCloses() {
        // A full disk scan puts Bad/broken.mp4 into the library, so the broken item is the one a
        // library tap would give.
        VideoManager.getInstant().setListVideo(VideoManager.getInstant().fetchAllVideoInDisk(app));
        VideoItem broken = VideoManager.getInstant().getVideoItem(
                new File(Environment.getExternalStorageDirectory(), "Bad/broken.mp4").getPath());
        EXOPlayerActivity player = play(broken);
        // The toast carries the extractor's own error text, and the player closes.
        assertEquals("None of the available extractors could read the stream.", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());

        // Not in the library (copied after the scan, or a file link): the player's load stops at its message.
        VideoManager.getInstant().getListVideo().clear();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // playWithEXO starts the player from a path and a start position of 0, without any library
        // item.
        ActivityController.getInstant().playWithEXO(from, broken.getUrl(), 0);
        org.robolectric.android.controller.ActivityController<EXOPlayerActivity> late =
                Robolectric.buildActivity(EXOPlayerActivity.class, shadowOf(from).getNextStartedActivity()).setup();
        // With no library entry, the failure shows the player's generic message instead of the
        // extractor's.
        assertEquals("Failed to play this media", ShadowToast.getTextOfLatestToast());
        assertTrue(late.get().isFinishing());
        // The controller is kept so that this test also takes the failed activity through pause,
        // stop and destroy.
        late.pause().stop().destroy();
    }

    @Test
    public void controlsShowTimesSeekPauseAndHideAfterTenSeconds() {
        EXOPlayerActivity player = play("a.mp4");
        View c = controls(player).findViewById(R.id.rl_player_control);
        assertEquals("a", text(c, R.id.tv_title));
        // Total time uses the same StringUtils.convertMS that HomeRulesTest checks.
        assertEquals(StringUtils.convertMS(player.exoPlayer.getDuration()), text(c, R.id.tv_total_time));
        SeekBar seekbar = c.findViewById(R.id.seekbar);
        // The seek bar counts thousandths of the duration, not milliseconds.
        assertEquals(1000, seekbar.getMax());

        c.findViewById(R.id.iv_pause).performClick();
        assertFalse(player.exoPlayer.getPlayWhenReady());
        assertEquals(0, ((ViewSwitcher) c.findViewById(R.id.vs_play_pause)).getDisplayedChild());
        seekbar.setProgress(500);
        // Called directly because setProgress raises no touch event. Progress 500 of 1000 seeks to
        // exactly half the duration.
        player.onStopTrackingTouch(seekbar);
        assertEquals(player.exoPlayer.getDuration() / 2, player.exoPlayer.getCurrentPosition());

        // The dialog still shows after 9 s and is gone at 10 s. Playback is paused, so the 2 s
        // clip never ends and the player stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(player.isFinishing());
    }

    @Test
    public void lockOffersUnlockAndResizeCyclesNamedModes() {
        EXOPlayerActivity player = play("a.mp4");
        controls(player).findViewById(R.id.iv_lock).performClick();
        assertEquals("Locked", text(player.findViewById(R.id.rl_notification), R.id.tv_info));
        // While the player is locked, a tap on the surface opens a dialog with the unlock button
        // instead of the controls.
        player.findViewById(R.id.rl_player).performClick();
        Dialog unlock = ShadowDialog.getLatestDialog();
        assertNotNull(unlock.findViewById(R.id.iv_unlock));
        unlock.findViewById(R.id.iv_unlock).performClick();
        assertFalse(unlock.isShowing());
        assertEquals("Unlocked", text(player.findViewById(R.id.rl_notification), R.id.tv_info));

        // Each press moves to the next resize mode and names it in the notification: Stretch, then
        // Crop, then Best Fit.
        for (String mode : new String[]{"Stretch", "Crop", "Best Fit"}) {
            controls(player).findViewById(R.id.iv_adjust_screen).performClick();
            assertEquals(mode, text(player.findViewById(R.id.rl_notification), R.id.tv_info));
        }
    }

    @Test
    public void previousAndNextPlayTheFoldersNeighboursOrSayNoMore() {
        EXOPlayerActivity player = play("a.mp4");
        player.findViewById(R.id.rl_player).performClick();
        idle();
        // setUp emptied VideoManager's list, so forward has no next video and shows "No more".
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_forward).performClick();
        idle();
        assertTrue(shows(player.getWindow().getDecorView(), "No more"));

        // loadInfoFromFile reads b.mp4's facts with the shared metadata retriever before the item
        // joins the list.
        VideoManager.getInstant().addVideo(VideoItem.loadInfoFromFile(app, new File(movies, "b.mp4"),
                FFmpegMediaMetadataRetrieverUtils.sharedInstant()));
        controls(player).findViewById(R.id.iv_forward).performClick();
        idle();
        assertEquals(new File(movies, "b.mp4").getPath(), player.mediaItem.getUrl());
        // Moving to another video also rewrites the activity intent's "VideoPath" extra.
        assertEquals(new File(movies, "b.mp4").getPath(), player.getIntent().getStringExtra("VideoPath"));
        controls(player).findViewById(R.id.iv_forward).performClick();
        idle();
        assertEquals(new File(movies, "a.mp4").getPath(), player.mediaItem.getUrl());
        controls(player).findViewById(R.id.iv_previous).performClick();
        idle();
        assertEquals(new File(movies, "b.mp4").getPath(), player.mediaItem.getUrl());
        // Going back to b.mp4 reloads its facts, the width included.
        assertEquals(320, player.mediaItem.getWidth());
    }

    @Test
    public void trackDialogsListTheFilesTracksAndChooseOrDisable() {
        EXOPlayerActivity player = play("a.mp4");
        controls(player).findViewById(R.id.iv_video_track).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Every track dialog lists "Disable" first, then one line per track built from its format:
        // "W x H, codec" for video and "codec, N ch, rate Hz" for audio.
        assertEquals(Arrays.asList("Disable", "320 x 240, h264"), Arrays.asList(items(dialog)));

        controls(player).findViewById(R.id.iv_audio_track).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Disable", "aac, 1 ch, 44100 Hz"), Arrays.asList(items(dialog)));
        // Item 0 turns audio off, so the player reports no audio format. Item 1 then brings back
        // the only audio track.
        shadowOf(dialog).clickOnItem(0);
        idle();
        assertNull(player.exoPlayer.getAudioFormat());
        controls(player).findViewById(R.id.iv_audio_track).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("aac", player.exoPlayer.getAudioFormat().codecs);

        controls(player).findViewById(R.id.iv_subtitle).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The SRT beside a.mp4 shows as a single entry named "Track".
        assertEquals(Arrays.asList("Disable", "Track"), Arrays.asList(items(dialog)));
        shadowOf(dialog).clickOnItem(0);
        idle();
        assertNull(player.trackSelector.getCurrentSelections().get(2));

        EXOPlayerActivity plain = play("b.mp4");
        controls(plain).findViewById(R.id.iv_subtitle).performClick();
        // With no text track, the subtitle button shows a message dialog instead of a list.
        assertEquals("No track", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void moreMenuFindsAddsSubtitlesAndShowsProperties() {
        EXOPlayerActivity player = play("b.mp4");
        controls(player).findViewById(R.id.iv_more).performClick();
        choose(ShadowPopupMenu.getLatestPopupMenu(), R.id.find_sub);
        assertNotNull(player.getSupportFragmentManager().findFragmentByTag(SubsceneMovieSearchFragment.class.getName()));
        // removeSubscenceMovie takes the search fragment away again before the next menu is
        // opened.
        player.removeSubscenceMovie();
        idle();

        controls(player).findViewById(R.id.iv_more).performClick();
        choose(ShadowPopupMenu.getLatestPopupMenu(), R.id.add_subtitle);
        // The add-subtitle entry starts a picker for a result, and the test answers that same
        // request twice with different files.
        Intent pick = shadowOf(player).getNextStartedActivityForResult().intent;
        shadowOf(player).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(movies, "notes.txt"))));
        idle();
        // A .txt file is refused with a message while playback goes on, so the position has moved
        // past 0.
        assertTrue(shows(player.getWindow().getDecorView(), "This subtitle file is unsupported"));
        long at = player.exoPlayer.getCurrentPosition();
        assertTrue(at > 0);
        // A valid SRT reloads the player with a subtitle selection at index 2. The position check
        // compares against the time read before the reload.
        shadowOf(player).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(movies, "a.srt"))));
        idle();
        assertNotNull(player.trackSelector.getCurrentSelections().get(2));
        assertTrue(player.exoPlayer.getCurrentPosition() >= at); // the reloaded player goes on where it was

        controls(player).findViewById(R.id.iv_more).performClick();
        choose(ShadowPopupMenu.getLatestPopupMenu(), R.id.properties);
        // The properties fragment is found by its class name. Because a.srt was just added to
        // b.mp4, its subtitle row is shown.
        View info = player.getSupportFragmentManager().findFragmentByTag(VideoInfoWhenPlayFragment.class.getName()).getView();
        assertEquals("b.mp4", text(info, R.id.tv_file));
        assertEquals(movies.getPath(), text(info, R.id.tv_location));
        assertEquals("320 x 240", text(info, R.id.tv_resolution));
        assertEquals("h264", text(info, R.id.tv_video_codec));
        assertEquals(View.VISIBLE, info.findViewById(R.id.ll_sub).getVisibility());
        assertEquals("a.srt", text(info, R.id.tv_sub_title));
    }

    /** Properties of "50% b.mp4" show the name as it is; an info panel given no item only says so and goes. */
    @Test
    public void propertiesOfAPercentNameAndOfNoItem() throws Exception {
        Files.copy(new File(movies, "b.mp4").toPath(), new File(movies, "50% b.mp4").toPath());
        EXOPlayerActivity player = play("50% b.mp4");
        controls(player).findViewById(R.id.iv_more).performClick();
        choose(ShadowPopupMenu.getLatestPopupMenu(), R.id.properties);
        Fragment shown = player.getSupportFragmentManager().findFragmentByTag(VideoInfoWhenPlayFragment.class.getName());
        assertEquals("50% b.mp4", text(shown.getView(), R.id.tv_file));

        // A VideoInfoWhenPlayFragment given an empty argument bundle has no item to show.
        Fragment empty = new VideoInfoWhenPlayFragment();
        empty.setArguments(new Bundle());
        player.getSupportFragmentManager().beginTransaction().add(R.id.rl_player, empty).commit();
        idle();
        assertEquals("The Info of this video could not show", ShadowToast.getTextOfLatestToast());
        // After the toast, the fragment removes itself and is no longer added.
        assertFalse(empty.isAdded());
    }
}
