/*
 * Exercises the local video library end to end under Robolectric: the home screen's folder list,
 * per-folder and all-video lists, the row popup menu, the info screen, the file browser and the
 * cache. It works against one shared set of real media files, made once with the ffmpeg
 * command-line tool. Before each test, setUp passes the app and media directory to
 * host.Host.setUp, takes the external storage directory as root, and empties VideoManager's
 * singleton list so no test sees videos left by another. settle and shows poll the main looper and
 * search view trees; row and menuOf find a list row by its text and open its popup; choose and
 * confirm answer menus and dialogs. scan fills the singleton from disk for tests that do not go
 * through the home screen.
 */
package com.synerex.cyrenex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.mxnplayer.android.R;
import com.synerex.cyrenex.controller.VideoManager;
import com.synerex.cyrenex.core.FolderItem;
import com.synerex.cyrenex.core.VideoItem;
import com.synerex.cyrenex.utils.FFmpegMediaMetadataRetrieverUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The local library on real small videos: Movies/a.mp4, Movies/b.mkv (no audio), Camera/c.mp4, Camera/empty.mp4. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Built once and then reused by every test in the JVM, since media() fills it only while it is
     * still null.
     */
    private static File media;
    private Application app;
    private File root;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host.Host.setUp(app, media());
        root = Environment.getExternalStorageDirectory();
        // The list is cleared in place because the VideoManager singleton outlives each test; the
        // null check covers a manager that has not built a list yet.
        if (VideoManager.getInstant().getListVideo() != null) {
            VideoManager.getInstant().getListVideo().clear();
        }
    }

    /**
     * Synchronized lazy build. The first call renders three clips with ffmpeg, adds a zero-byte
     * Camera/empty.mp4 and an empty Empty folder, and sets distinct modification times; later
     * calls return the same directory.
     */
    private static synchronized File media() throws Exception {
        if (media == null) {
            File dir = Files.createTempDirectory("library").toFile();
            ffmpeg(new File(dir, "Movies/a.mp4"), 1, true);
            ffmpeg(new File(dir, "Movies/b.mkv"), 2, false);
            ffmpeg(new File(dir, "Camera/c.mp4"), 1, true);
            // A zero-length file with a video extension, which
            // scanSkipsEmptyFilesAndGroupsByFolder and
            // readingFileFactsRejectsEmptyAndKeepsMissingAudio expect to be skipped or rejected.
            new File(dir, "Camera/empty.mp4").createNewFile();
            // A folder with no videos, opened by fileBrowserClosesOnEmptyFolderAndMissingSdcard.
            new File(dir, "Empty").mkdirs();
            // The times rise from a to b to c. scanSkipsEmptyFilesAndGroupsByFolder expects the
            // scan to list c.mp4, b.mkv, a.mp4, the reverse of that order.
            new File(dir, "Movies/a.mp4").setLastModified(1_000_000_000_000L);
            new File(dir, "Movies/b.mkv").setLastModified(1_100_000_000_000L);
            new File(dir, "Camera/c.mp4").setLastModified(1_200_000_000_000L);
            // Assigned only after every file exists, so a failing ffmpeg run throws first and
            // leaves media null, and the next call tries again.
            media = dir;
        }
        return media;
    }

    /**
     * Renders a synthetic test pattern of the given length at 64x48, adding a sine-wave AAC track
     * only when audio is true; b.mkv is made with audio false and so has no audio stream.
     */
    private static void ffmpeg(File out, int seconds, boolean audio) throws Exception {
        out.getParentFile().mkdirs();
        ArrayList<String> cmd = new ArrayList<>(java.util.Arrays.asList("ffmpeg", "-v", "error", "-y", "-f", "lavfi",
                "-i", "testsrc=d=" + seconds + ":s=64x48"));
        if (audio) {
            cmd.addAll(java.util.Arrays.asList("-f", "lavfi", "-i", "sine=d=" + seconds, "-c:a", "aac"));
        }
        // The .mkv file gets the mpeg4 encoder and .mp4 files get libx264. This is why the tests
        // expect codec mpeg4 for b.mkv and h264 for a.mp4.
        cmd.addAll(java.util.Arrays.asList("-c:v", out.getName().endsWith(".mkv") ? "mpeg4" : "libx264", out.getPath()));
        // inheritIO sends ffmpeg's errors to the test output. A nonzero exit code, for example
        // when ffmpeg cannot be started or fails, fails the setup.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    /**
     * Scans the disk and installs the result as the manager's list, so the lookups and screens
     * used afterwards start from this scan instead of an empty list.
     */
    private ArrayList<VideoItem> scan() {
        ArrayList<VideoItem> found = VideoManager.getInstant().fetchAllVideoInDisk(app);
        VideoManager.getInstant().setListVideo(found);
        return found;
    }

    /**
     * Looks an item up by its absolute path under root; null when the manager holds no such item,
     * which the tests assert after a delete.
     */
    private VideoItem video(String path) {
        return VideoManager.getInstant().getVideoItem(new File(root, path).getPath());
    }

    /**
     * Polls up to 400 times: each round idles the main looper, checks done, then sleeps 50 ms.
     * Background work thus gets about 20 seconds before the test fails with timed out; checking
     * right after idle lets UI updates posted meanwhile count.
     */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Depth-first search for any TextView whose text contains the string. It is a substring match,
     * so "a.mp4" would also match a row titled "xa.mp4".
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * Idles first so pending UI posts are applied before the window's view tree is searched.
     */
    private static boolean shows(Activity a, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        return shows(a.getWindow().getDecorView(), text);
    }

    /**
     * Consumes the next recorded started-activity intent, or returns null when none is queued;
     * each call removes one intent.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * First-run path. Setup makes the activity request the permission; the grant is then recorded
     * on the shadow, and the result callback is called by hand with the same request code and
     * permissions.
     */
    private BrowserActivityV2 startHomeAndAllow() {
        BrowserActivityV2 home = Robolectric.buildActivity(BrowserActivityV2.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        return home;
    }

    /** A later start on a device that granted the permission before: nothing is asked. */
    private BrowserActivityV2 startHomeGranted() {
        // Granting before the activity is built means its check passes at creation; the assertNull
        // proves no request was made.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BrowserActivityV2 home = Robolectric.buildActivity(BrowserActivityV2.class).setup().get();
        assertNull(shadowOf(home).getLastRequestedPermission());
        return home;
    }

    /**
     * Maps each home-list row tagged with a FolderItem from folder name to video count, asserting
     * on the way that the row displays its count as "N videos". Only rows currently laid out as
     * children are read.
     */
    private Map<String, Integer> folderRows(BrowserActivityV2 home) {
        ListView lv = home.findViewById(R.id.lv_home);
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Integer> rows = new HashMap<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (lv.getChildAt(i).getTag() instanceof FolderItem) {
                FolderItem f = (FolderItem) lv.getChildAt(i).getTag();
                assertTrue(shows(lv.getChildAt(i), f.getTotalVideo() + " videos"));
                rows.put(f.getFolderName(), f.getTotalVideo());
            }
        }
        return rows;
    }

    private VideosActivity videos(String folder) {
        Intent i = new Intent(app, VideosActivity.class);
        // With a null folder the intent carries no FolderItem extra, which
        // videosListPlaysAndDropsInvalid expects to open the "All Videos" list.
        if (folder != null) i.putExtra("FolderItem", FolderItem.fromFile(app, new File(root, folder)));
        return Robolectric.buildActivity(VideosActivity.class, i).setup().get();
    }

    /**
     * Returns the first laid-out row whose text contains name. On failure the message gives child
     * count, adapter count and list size, so a filtering problem can be told apart from a layout
     * one.
     */
    private View row(ListView lv, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (shows(lv.getChildAt(i), name)) return lv.getChildAt(i);
        }
        throw new AssertionError("no row " + name + " among " + lv.getChildCount() + " " + lv.getAdapter().getCount()
                + " " + lv.getWidth() + "x" + lv.getHeight());
    }

    /**
     * Clicks the row's iv_more button and returns the popup that Robolectric recorded as the
     * latest.
     */
    private PopupMenu menuOf(VideosActivity a, String name) {
        row(a.findViewById(R.id.lv_videos), name).findViewById(R.id.iv_more).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /**
     * Answers the latest dialog. A non-null name is typed into et_name first, null confirms as is,
     * and the idle afterwards applies what the positive button posted.
     */
    private static void confirm(String name) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (name != null) ((EditText) dialog.findViewById(R.id.et_name)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void choose(PopupMenu menu, int id) {
        // Calls the popup's click listener directly with the item found by id, so no popup has to
        // be shown.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
    }

    // First scan after the permission is granted, then Refresh in the menu.
    @Test
    public void firstScanShowsFoldersWithCounts() throws Exception {
        BrowserActivityV2 home = startHomeAndAllow();
        // Two rows are expected, Movies and Camera; the zero-byte file and the Empty folder add
        // none.
        settle(() -> folderRows(home).size() == 2);
        assertEquals(2, (int) folderRows(home).get("Movies"));
        assertEquals(1, (int) folderRows(home).get("Camera"));
        assertTrue(shows(home, "Movies"));

        // Deleting c.mp4 before the refresh empties Camera, so the refreshed list should drop to
        // one row.
        new File(root, "Camera/c.mp4").delete();
        shadowOf(home).clickMenuItem(R.id.menu_browser_refresh);
        // While the refresh runs the menu item carries an action view; it is removed once the
        // refresh ends, which the last settle waits for.
        assertNotNull(home.optionMenu.findItem(R.id.menu_browser_refresh).getActionView());
        settle(() -> folderRows(home).size() == 1);
        settle(() -> home.optionMenu.findItem(R.id.menu_browser_refresh).getActionView() == null);
    }

    // A later start loads the cache and finds new files in known folders only.
    @Test
    public void laterStartLoadsCacheAndAddsNewVideos() throws Exception {
        // Seeds the cache with a.mp4 alone, then clears the in-memory list so the next start has
        // to read the cache back.
        VideoManager.getInstant().addVideo(VideoItem.loadInfoFromFile(app, new File(root, "Movies/a.mp4"),
                FFmpegMediaMetadataRetrieverUtils.sharedInstant()));
        VideoManager.getInstant().saveVideoInfoToCache(app);
        VideoManager.getInstant().getListVideo().clear();
        // Writes preference key 8 as true before the later start, as exitSavesLibraryForNextStart
        // also does.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("8", true).commit();

        BrowserActivityV2 home = startHomeGranted();
        // Two items are expected: a.mp4 from the cache plus b.mkv, found in Movies, a folder the
        // cache knows. c.mp4 sits in Camera, which the cache does not know, and is not added.
        settle(() -> VideoManager.getInstant().getListVideo().size() == 2);
        assertNotNull(video("Movies/b.mkv"));
        assertNull(video("Camera/c.mp4"));
        // One file, b.mkv, was added, which gives the 1 in the message.
        settle(() -> shows(home, "1 new videos was found"));
        assertEquals(2, (int) folderRows(home).get("Movies"));
    }

    // A folder's videos and all videos; a row plays; a vanished file is dropped.
    @Test
    public void videosListPlaysAndDropsInvalid() throws Exception {
        scan();
        VideosActivity all = videos(null);
        assertEquals("All Videos", all.getSupportActionBar().getTitle());
        // Three, not four: the zero-byte empty.mp4 is not part of the scan.
        assertEquals(3, ((ListView) all.findViewById(R.id.lv_videos)).getAdapter().getCount());

        VideosActivity movies = videos("Movies");
        ListView lv = movies.findViewById(R.id.lv_videos);
        assertEquals(2, lv.getAdapter().getCount());
        VideoItem b = video("Movies/b.mkv");
        View row = row(lv, "b.mkv");
        assertTrue(shows(row, b.getDuration()));
        assertTrue(shows(row, b.getSize()));
        lv.performItemClick(row, 1, 0);
        Intent play = started();
        assertEquals(EXOPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(b.getUrl(), play.getStringExtra("VideoPath"));

        // The file is deleted on disk while its item stays in the list. Clicking its row then
        // starts no player, shows the invalid message and removes the row, leaving one.
        new File(root, "Movies/a.mp4").delete();
        lv.performItemClick(row(lv, "a.mp4"), 0, 0);
        assertNull(started());
        assertTrue(shows(movies, "This video is invalid. Delete it"));
        assertEquals(1, lv.getAdapter().getCount());
    }

    // The popup menu's Info, Search subtitle, Rename and Delete.
    @Test
    public void videoMenuOpensInfoSearchRenamesAndDeletes() throws Exception {
        scan();
        VideosActivity movies = videos("Movies");
        choose(menuOf(movies, "a.mp4"), R.id.menu_video_info);
        Intent info = started();
        assertEquals(VideoInfoActivity.class.getName(), info.getComponent().getClassName());
        // The info intent carries the absolute path under root.
        assertEquals(new File(root, "Movies/a.mp4").getPath(), info.getStringExtra("VideoPath"));
        choose(menuOf(movies, "a.mp4"), R.id.menu_video_search_sub);
        assertEquals("com.synerex.cyrenex.subtitle.subscene.SubsceneMovieActivity", started().getComponent().getClassName());

        choose(menuOf(movies, "a.mp4"), R.id.menu_video_rename);
        // The typed name has no extension; the renamed file keeps .mp4, giving Movies/clip.mp4.
        confirm("clip");
        assertTrue(new File(root, "Movies/clip.mp4").exists());
        assertFalse(new File(root, "Movies/a.mp4").exists());
        assertTrue(shows(movies, "Rename successfully"));
        // row throws when the list does not show clip.mp4, so this checks that the list was
        // refreshed after the rename.
        row(movies.findViewById(R.id.lv_videos), "clip.mp4");
        assertEquals("clip.mp4", video("Movies/clip.mp4").getTitle());

        choose(menuOf(movies, "b.mkv"), R.id.menu_video_delete);
        // Null leaves the dialog as opened and confirms the delete.
        confirm(null);
        assertFalse(new File(root, "Movies/b.mkv").exists());
        assertNull(video("Movies/b.mkv"));
        // One more idle so the adapter change posted after the delete is applied before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ListView) movies.findViewById(R.id.lv_videos)).getAdapter().getCount());
    }

    // Video info read once from the file, cached, and iv_play plays it.
    @Test
    public void videoInfoShowsFactsCachesThemAndPlays() throws Exception {
        scan();
        String path = new File(root, "Movies/a.mp4").getPath();
        Activity info = Robolectric.buildActivity(VideoInfoActivity.class,
                new Intent(app, VideoInfoActivity.class).putExtra("VideoPath", path)).setup().get();
        assertEquals("a.mp4", ((TextView) info.findViewById(R.id.tv_file)).getText().toString());
        assertEquals(new File(root, "Movies").getPath(), ((TextView) info.findViewById(R.id.tv_location)).getText().toString());
        // These values follow from the ffmpeg command: libx264 gives h264, the sine track encoded
        // as aac gives aac, and s=64x48 gives the resolution; 25 is the frame rate the test
        // expects of that clip.
        assertEquals("h264", ((TextView) info.findViewById(R.id.tv_video_codec)).getText().toString());
        assertEquals("aac", ((TextView) info.findViewById(R.id.tv_audio_codec)).getText().toString());
        assertEquals("25", ((TextView) info.findViewById(R.id.tv_framerate)).getText().toString());
        assertEquals("64 x 48", ((TextView) info.findViewById(R.id.tv_resolution)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.ll_sub).getVisibility());
        // The lookup uses the upper-cased path and still has to find the entry written while the
        // info screen read the file.
        assertEquals("h264", VideoManager.getInstant().getVideoInfoFromCacheByUrl(app, path.toUpperCase()).getVideoCodec());

        info.findViewById(R.id.iv_play).performClick();
        Intent play = started();
        assertEquals(EXOPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(path, play.getStringExtra("VideoPath"));
    }

    // Phone memory -> folders -> a video plays; More > Discover opens the storage root.
    @Test
    public void fileBrowserWalksStorageToVideo() throws Exception {
        SdcardActivity sdcard = Robolectric.buildActivity(SdcardActivity.class).setup().get();
        ListView roots = sdcard.findViewById(R.id.lv_sdcard);
        View rootRow = row(roots, root.getPath());
        assertFalse(shows(rootRow, "Unknow"));
        roots.performItemClick(rootRow, 0, 0);
        Intent open = started();
        // The extra is a Serializable File that must equal root.
        assertEquals(root, open.getSerializableExtra("File"));

        // Each level of the browser is a new FileActivity built from the intent the level above
        // started.
        FileActivity top = Robolectric.buildActivity(FileActivity.class, open).setup().get();
        ListView lv = top.findViewById(R.id.lv_files);
        lv.performItemClick(row(lv, "Movies"), 0, 0);
        FileActivity movies = Robolectric.buildActivity(FileActivity.class, started()).setup().get();
        lv = movies.findViewById(R.id.lv_files);
        // Movies lists exactly its two files, a.mp4 and b.mkv.
        assertEquals(2, lv.getAdapter().getCount());
        lv.performItemClick(row(lv, "b.mkv"), 0, 0);
        Intent play = started();
        assertEquals(EXOPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(new File(root, "Movies/b.mkv").getPath(), play.getStringExtra("VideoPath"));

        BrowserActivityV2 home = Robolectric.buildActivity(BrowserActivityV2.class).setup().get();
        // Discards any intent the new home screen launched on start, so the next intent read is
        // the one from Discover.
        started();
        shadowOf(home).clickMenuItem(R.id.menu_browser_more);
        choose(ShadowPopupMenu.getLatestPopupMenu(), R.id.menu_discover);
        open = started();
        assertEquals(FileActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(root, open.getSerializableExtra("File"));
    }

    @Test
    public void fileBrowserClosesOnEmptyFolderAndMissingSdcard() {
        Intent i = new Intent(app, FileActivity.class).putExtra("File", new File(root, "Empty"));
        FileActivity empty = Robolectric.buildActivity(FileActivity.class, i).setup().get();
        assertEquals("Video not found in there", ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());

        // Marks external storage as removed, so SdcardActivity should show its toast and finish.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        SdcardActivity sdcard = Robolectric.buildActivity(SdcardActivity.class).setup().get();
        assertEquals("No Sdcard", ShadowToast.getTextOfLatestToast());
        assertTrue(sdcard.isFinishing());
    }

    // Leaving the home screen saves the library, which the next start shows.
    @Test
    public void exitSavesLibraryForNextStart() throws Exception {
        // The home screen is built first and the scan fills the list afterwards, so the three
        // videos are what the exit has to save.
        ActivityController<BrowserActivityV2> first = Robolectric.buildActivity(BrowserActivityV2.class).setup();
        scan();
        // Pausing, stopping and destroying the home screen is the exit path that saves the
        // library.
        first.pause().stop().destroy();
        VideoManager.getInstant().getListVideo().clear();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("8", true).commit();
        // c.mp4 is deleted after the save, yet the next start still shows Camera with 1 video, so
        // the rows come from the saved library rather than from the disk.
        new File(root, "Camera/c.mp4").delete();

        BrowserActivityV2 home = startHomeGranted();
        settle(() -> folderRows(home).size() == 2);
        assertEquals(2, (int) folderRows(home).get("Movies"));
        assertEquals(1, (int) folderRows(home).get("Camera"));
    }

    // Rules the jobs rest on.
    @Test
    public void scanSkipsEmptyFilesAndGroupsByFolder() {
        ArrayList<String> names = new ArrayList<>();
        // Called without scan(): it reads the disk directly and does not touch the manager's list.
        for (VideoItem v : VideoManager.getInstant().fetchAllVideoInDisk(app)) names.add(v.getFileName());
        assertEquals("[c.mp4, b.mkv, a.mp4]", names.toString());
        Map<String, Integer> folders = new HashMap<>();
        for (FolderItem f : VideoManager.getInstant().getAllOfVideoFolder(app)) {
            // Keyed by full path, so folders with the same name in different places would stay
            // apart.
            folders.put(f.getPath().getPath(), f.getTotalVideo());
        }
        assertEquals(2, (int) folders.get(new File(root, "Movies").getPath()));
        assertEquals(1, (int) folders.get(new File(root, "Camera").getPath()));
        // Exactly two folders: Empty holds nothing, and Camera counts only c.mp4 because its other
        // file is zero bytes.
        assertEquals(2, folders.size());
    }

    @Test
    public void readingFileFactsRejectsEmptyAndKeepsMissingAudio() {
        // A zero-length file yields null instead of an item.
        assertNull(VideoItem.loadInfoFromFile(app, new File(root, "Camera/empty.mp4"),
                FFmpegMediaMetadataRetrieverUtils.sharedInstant()));
        VideoItem b = VideoItem.loadInfoFromFile(app, new File(root, "Movies/b.mkv"),
                FFmpegMediaMetadataRetrieverUtils.sharedInstant());
        assertEquals("mpeg4", b.getVideoCodec());
        // b.mkv was rendered without audio, so no audio codec is set.
        assertNull(b.getAudioCodec());
        assertEquals("b.mkv", b.getFileName());
    }

    @Test
    public void changeVideoWrapsAroundInFolder() {
        scan();
        VideoItem a = video("Movies/a.mp4"), b = video("Movies/b.mkv");
        // Movies holds a and b. Forward from a gives b, forward from b wraps to a, and back from a
        // wraps to b.
        assertEquals(b, VideoManager.getInstant().changeVideo(app, a, true));
        assertEquals(a, VideoManager.getInstant().changeVideo(app, b, true));
        assertEquals(b, VideoManager.getInstant().changeVideo(app, a, false));
        // Camera holds only c.mp4, so there is no other video to change to and the result is null.
        assertNull(VideoManager.getInstant().changeVideo(app, video("Camera/c.mp4"), true));
    }

    @Test
    public void cacheRoundTripKeepsVideos() throws Exception {
        scan();
        // Sets a codec on one item so the round trip shows that a field beyond the path survives
        // the cache.
        video("Movies/b.mkv").setVideoCodec("mpeg4");
        VideoManager.getInstant().saveVideoInfoToCache(app);
        VideoManager.getInstant().getListVideo().clear();
        VideoManager.getInstant().getVideoInfoFromCache(app);
        assertEquals(3, VideoManager.getInstant().getListVideo().size());
        VideoItem b = video("Movies/b.mkv");
        assertEquals("mpeg4", b.getVideoCodec());
        assertEquals(new File(root, "Movies/b.mkv"), b.getPath());
        // The expected text is whatever a fresh VideoItem makes of a 2000 duration, so the check
        // does not depend on the display format; b.mkv was rendered 2 s long.
        assertEquals(new VideoItem(b.getUrl(), 0) {{ setDuration(2000); }}.getDuration(), b.getDuration());
    }

    @Test
    public void renameRejectsEmptyAndSameName() throws Exception {
        scan();
        VideosActivity movies = videos("Movies");
        // Tries an empty name and the current title; both must be refused and leave the folder
        // with its original two files.
        for (String name : new String[]{"", video("Movies/a.mp4").getTitle()}) {
            choose(menuOf(movies, "a.mp4"), R.id.menu_video_rename);
            confirm(name);
            assertTrue(shows(movies, "New name is invalid"));
            String[] names = new File(root, "Movies").list();
            // File.list gives no fixed order, so the names are sorted before comparing.
            java.util.Arrays.sort(names);
            assertEquals("[a.mp4, b.mkv]", java.util.Arrays.toString(names));
        }
    }
}
