/*
 * Checks the subtitle search flow under Robolectric: the movie list and its query and language
 * dialogs, downloading a subtitle into the cache and attaching it to the video, and the same steps
 * inside the player's panels. Before each test, setUp starts the host through host.Host.setUp,
 * copies a clip into emulated storage under a release-style file name, clears VideoManager's list
 * and adds that video. Activities find the video through the "VideoPath" extra. Searches finish
 * asynchronously, so list counts are awaited with StreamsTest's waitFor before rows are read.
 */
package com.synerex.cyrenex.activity;

import static com.synerex.cyrenex.activity.StreamsTest.ok;
import static com.synerex.cyrenex.activity.StreamsTest.row;
import static com.synerex.cyrenex.activity.StreamsTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mxnplayer.android.R;
import com.synerex.cyrenex.controller.AppFolder;
import com.synerex.cyrenex.controller.VideoManager;
import com.synerex.cyrenex.core.VideoItem;
import com.synerex.cyrenex.fragment.SubsceneMovieSearchFragment;
import com.synerex.cyrenex.fragment.SubsceneSubtitleFragment;
import com.synerex.cyrenex.subtitle.MovieItem;
import com.synerex.cyrenex.subtitle.subscene.SubscenceSubtitleActivity;
import com.synerex.cyrenex.subtitle.subscene.SubsceneMovieActivity;
import com.synerex.cyrenex.utils.FFmpegMediaMetadataRetrieverUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Subtitle search on a video named like the stand-in catalogue's "Big Buck Bunny (2008)". */
@RunWith(RobolectricTestRunner.class)
public class SubtitleSearchTest {
    /**
     * Set afresh by setUp before each test; video is the item whose path every intent carries and
     * whose subtitle the download tests inspect.
     */
    private Application app;
    private VideoItem video;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A null storage folder makes Host.setUp copy nothing, so external storage holds only the
        // clip this method adds.
        host.Host.setUp(app, null); // starts the stand-in server, which makes the clip
        // The file name drives every query the screens build: its base name
        // "Big.Buck.Bunny.2008.720p" is the expected search text and the stem of every cached
        // subtitle name.
        File file = new File(Environment.getExternalStorageDirectory(), "Movies/Big.Buck.Bunny.2008.720p.mp4");
        // Movies does not exist on fresh emulated storage, and Files.copy throws
        // NoSuchFileException when the target's parent folder is missing.
        file.getParentFile().mkdirs();
        // REPLACE_EXISTING keeps the copy from throwing FileAlreadyExistsException if the file is
        // already there.
        Files.copy(new File("target/stand-in/media/clip.mp4").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        video = VideoItem.loadInfoFromFile(app, file, FFmpegMediaMetadataRetrieverUtils.sharedInstant());
        // getListVideo can return null before any video was added, hence the check. Clearing keeps
        // videos from earlier tests out of the list.
        if (VideoManager.getInstant().getListVideo() != null) VideoManager.getInstant().getListVideo().clear();
        VideoManager.getInstant().addVideo(video);
    }

    /**
     * Both subtitle activities and the player read the video from the "VideoPath" extra as a plain
     * path string.
     */
    private Intent intent(Class<?> c) {
        return new Intent(app, c).putExtra("VideoPath", video.getPath().getPath());
    }

    /**
     * Throws ClassCastException if the id belongs to a view that is not a TextView, and
     * NullPointerException if no such view is under v.
     */
    private static String text(android.view.View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** SmartFind on the title finds the movie; another query finds none; the language menu sets "3". */
    @Test
    public void movieSearch() throws Exception {
        // setup() runs create, start and resume, so the search on the file's title is already
        // under way when the list is looked up.
        SubsceneMovieActivity a = Robolectric.buildActivity(SubsceneMovieActivity.class, intent(SubsceneMovieActivity.class)).setup().get();
        ListView lv = a.findViewById(R.id.lv_media);
        waitFor(() -> lv.getAdapter().getCount() == 1);
        assertEquals("Big Buck Bunny (2008)", ((TextView) row(lv, 0)).getText().toString());

        shadowOf(a).clickMenuItem(R.id.menu_search_sub);
        AlertDialog find = ShadowAlertDialog.getLatestAlertDialog();
        EditText query = find.findViewById(R.id.et_sub_search);
        // The query is prefilled with the file name minus its extension:
        // "Big.Buck.Bunny.2008.720p.mp4" gives "Big.Buck.Bunny.2008.720p".
        assertEquals("Big.Buck.Bunny.2008.720p", query.getText().toString());
        query.setText("Night of the Loopback");
        ok(find);
        // A count of 0 is also true while the new search is still loading, so the test waits for
        // the empty view to leave "Loading..." before trusting that count.
        waitFor(() -> !text(a.getWindow().getDecorView(), R.id.tv_empty).equals("Loading..."));
        assertEquals(0, lv.getAdapter().getCount());

        shadowOf(a).clickMenuItem(R.id.menu_change_sub_language);
        ShadowAlertDialog language = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // getItems gives CharSequence values, so they become Strings for the equality and indexOf
        // checks below.
        String[] names = Arrays.stream(language.getItems()).map(String::valueOf).toArray(String[]::new);
        assertEquals("All", names[0]);
        // Everything after "All" must already be in alphabetical order: a sorted copy has to equal
        // the unsorted slice.
        String[] sorted = Arrays.copyOfRange(names, 1, names.length);
        Arrays.sort(sorted);
        assertArrayEquals(sorted, Arrays.copyOfRange(names, 1, names.length));
        assertEquals("Vietnamese", names[names.length - 1]);
        // Picking an entry stores its name under preference key "3", read back below.
        language.clickOnItem(Arrays.asList(names).indexOf("English"));
        assertEquals("English", PreferenceManager.getDefaultSharedPreferences(app).getString("3", null));
    }

    /**
     * Builds the MovieItem directly instead of taking it from a search, so the test chooses the
     * URL slug. "no-such-movie" makes the server refuse the request.
     */
    private SubscenceSubtitleActivity subtitles(String movieUrl) {
        MovieItem movie = new MovieItem();
        movie.sName = "Big Buck Bunny (2008)";
        movie.sUrl = movieUrl;
        Intent i = intent(SubscenceSubtitleActivity.class).putExtra("MovieItem", movie);
        return Robolectric.buildActivity(SubscenceSubtitleActivity.class, i).setup().get();
    }

    /** The English subtitle is downloaded, unzipped, kept under its title and attached; a refusal shows its Reason. */
    @Test
    public void subtitleDownload() throws Exception {
        // commit writes synchronously, so the language is stored before the activity is created on
        // the next line.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("3", "English").commit();
        SubscenceSubtitleActivity a = subtitles("big-buck-bunny-2008");
        ListView lv = a.findViewById(R.id.lv_subtitle);
        waitFor(() -> lv.getAdapter().getCount() == 1);
        assertEquals("English", text(row(lv, 0), R.id.tv_lang));
        lv.performItemClick(row(lv, 0), 0, 0);
        waitFor(() -> video.getSubtitleItem() != null);
        // Expected place: a folder named after the video's title under PATH_SUBTITLE_CACHE, with
        // the video's base name plus ".srt" as the file name.
        File srt = new File(AppFolder.PATH_SUBTITLE_CACHE + video.getTitle(), "Big.Buck.Bunny.2008.720p.srt");
        assertEquals(srt, video.getSubtitleItem().sLocalFile);
        // Byte-equal text to the server's source .srt shows the archive was unpacked, not saved as
        // it came.
        assertEquals(new String(Files.readAllBytes(new File("stubs/server-data/subtitles/bbb-en.srt").toPath())),
                new String(Files.readAllBytes(srt.toPath())));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Show Properties", done.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        ok(done); // Play Video
        // Playing starts an activity for the same video path and finishes this one.
        assertEquals(video.getPath().getPath(), shadowOf(a).getNextStartedActivity().getStringExtra("VideoPath"));
        assertTrue(a.isFinishing());

        SubscenceSubtitleActivity b = subtitles("no-such-movie");
        // The refused request ends with the reason text in the empty view instead of rows.
        waitFor(() -> text(b.getWindow().getDecorView(), R.id.tv_empty).equals("No movie no-such-movie"));
    }

    /**
     * Idling the main looper commits pending fragment transactions first. Panels are tagged with
     * their class name, and null means the panel is not attached.
     */
    private Fragment panel(LiveStreamPlayerActivity p, Class<?> c) {
        shadowOf(Looper.getMainLooper()).idle();
        return p.getSupportFragmentManager().findFragmentByTag(c.getName());
    }

    /** The in-player panels: search, a movie's subtitles, the language button, then the subtitle turns on. */
    @Test
    public void playerPanels() throws Exception {
        LiveStreamPlayerActivity p = Robolectric.buildActivity(LiveStreamPlayerActivity.class,
                intent(LiveStreamPlayerActivity.class).putExtra("Type", 0)).setup().get();
        p.searchSubtitle();
        Fragment search = panel(p, SubsceneMovieSearchFragment.class);
        ListView movies = search.getView().findViewById(R.id.lv_media);
        waitFor(() -> movies.getAdapter().getCount() == 1);
        // The player builds its query from the same file: "Big.Buck.Bunny.2008.720p" is shown as
        // "big buck bunny 2008", lower-cased, with spaces for dots and without "720p".
        assertEquals("big buck bunny 2008", text(search.getView(), R.id.et_search));
        movies.performItemClick(row(movies, 0), 0, 0);

        Fragment subs = panel(p, SubsceneSubtitleFragment.class);
        ListView list = subs.getView().findViewById(R.id.lv_subtitle);
        waitFor(() -> list.getAdapter().getCount() == 2); // "All"
        subs.getView().findViewById(R.id.ib_language).performClick();
        ShadowAlertDialog language = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Choosing French cuts the list from 2 rows to 1 and relabels the language button.
        language.clickOnItem(Arrays.asList(language.getItems()).indexOf("French"));
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Language: French", text(subs.getView(), R.id.ib_language));
        list.performItemClick(row(list, 0), 0, 0);
        waitFor(() -> "Subtitle added".equals(ShadowToast.getTextOfLatestToast()));
        // The French download gets ".FR" before ".srt", unlike the English one kept as
        // "Big.Buck.Bunny.2008.720p.srt".
        assertEquals("Big.Buck.Bunny.2008.720p.FR.srt", video.getSubtitleItem().sLocalFile.getName());
        TextView shown = p.findViewById(com.bridalio.library.R.id.tv_subtitle);
        waitFor(() -> shown.getText().length() > 0); // a caption of the .srt, at the engine's time
        // Once the subtitle is attached, both panels have been removed from the fragment manager.
        assertNull(panel(p, SubsceneSubtitleFragment.class));
        assertNull(panel(p, SubsceneMovieSearchFragment.class));
    }
}
