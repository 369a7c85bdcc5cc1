package com.synerex.cyrenex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bridalio.core.Constants;
import com.bridalio.engine.PlayEngine;
import com.mxnplayer.android.R;
import com.synerex.cyrenex.controller.URLFavouriteController;
import com.synerex.cyrenex.controller.URLHistoryController;
import com.synerex.cyrenex.controller.URLHistoryController.URLItem;
import com.synerex.cyrenex.controller.VideoManager;
import com.synerex.cyrenex.core.VideoItem;
import com.synerex.cyrenex.subtitle.Language;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Network streams against the stand-in servers: channel codes 246810 (a clip) and 135790, live:// "movies". */
@RunWith(RobolectricTestRunner.class)
public class StreamsTest {
    /**
     * channelCode_inPlayer expects the player's VideoPath to become this URL once the code is
     * resolved.
     */
    static final String CLIP = "http://127.0.0.1/media/clip.mp4";
    /**
     * Used typed, as the result of code 135790, and in escaped form in linksFromOtherApps, where
     * it must decode back to exactly this string.
     */
    static final String LIVE = "live://edge.channels.example/livemedia/channel_v2/get_channel_info.php?Id=movies";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host.Host.setUp(app, null);
        for (Class<?> c : new Class<?>[]{URLHistoryController.class, URLFavouriteController.class}) {
            Field f = c.getDeclaredField("instant"); // singletons outlive a test in the same sandbox
            f.setAccessible(true);
            // With the static field nulled, the next sharedInstant call builds a fresh object.
            f.set(null, null);
        }
    }

    static void waitFor(BooleanSupplier ok) throws InterruptedException {
        // Runs at most 300 turns of idle plus a 50 ms sleep. Unlike the SMB test's helper it never
        // advances the looper clock, only running tasks already due, and it fails through the
        // final assert.
        for (int i = 0; i < 300 && !ok.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(ok.getAsBoolean());
    }

    static boolean shows(View v, String text) {
        // Visibility is not checked: any TextView with equal text counts, hidden or not.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    static void ok(android.app.Dialog d) {
        ((android.widget.Button) d.findViewById(android.R.id.button1)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static BrowserActivityV2 browser() {
        BrowserActivityV2 a = Robolectric.buildActivity(BrowserActivityV2.class).setup().get();
        while (shadowOf(a).getNextStartedActivity() != null) ; // what the home screen starts by itself
        return a;
    }

    private List<URLItem> history() {
        return URLHistoryController.sharedInstant().getItems();
    }

    private String lastUrl() {
        // Key "7" of the default preferences holds the last opened URL.
        return PreferenceManager.getDefaultSharedPreferences(app).getString("7", null);
    }

    /** Open plays the URL in the live-stream player, adds it as "Untitled", keeps it as the last URL; empty is refused. */
    @Test
    public void openStream() throws Exception {
        BrowserActivityV2 a = browser();
        shadowOf(a).clickMenuItem(R.id.menu_browser_open_stream);
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.et_url)).setText(CLIP);
        // Accepting the dialog starts the player directly; no looper wait is needed before reading
        // the started intent.
        ok(d);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(LiveStreamPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(CLIP, play.getStringExtra("VideoPath"));
        assertEquals("Untitled", history().get(0).title);
        assertEquals(CLIP, lastUrl());

        shadowOf(a).clickMenuItem(R.id.menu_browser_open_stream);
        d = ShadowAlertDialog.getLatestAlertDialog();
        EditText url = d.findViewById(R.id.et_url);
        assertEquals(CLIP, url.getText().toString()); // the dialog offers the last URL
        // Clears the offered URL to check that an empty entry is refused.
        url.setText("");
        ok(d);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(shows(a.getWindow().getDecorView(), "URL is invalid"));
        // The refused entry adds nothing: history still holds one item and the last URL is
        // unchanged.
        assertEquals(1, history().size());
        assertEquals(CLIP, lastUrl());
    }

    static View row(ListView lv, int i) {
        // populateItems makes the ListView create its child views, so getChildAt returns a row; i
        // is a child index, equal to the adapter position while the list shows from its top.
        shadowOf(lv).populateItems();
        return lv.getChildAt(i);
    }

    private static void pick(int item) {
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item menu is the latest dialog; a click at index item picks that entry: 2 is Add to
        // Favourites in history and Edit in favourites, and 1 is Delete in history.
        menu.getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Newest first; Add to Favourites asks for title and URL and adds them; Delete removes the row. */
    @Test
    public void history_addToFavourites_delete() throws Exception {
        URLHistoryController.sharedInstant().addItem(app, new URLItem("Untitled", CLIP));
        URLHistoryController.sharedInstant().addItem(app, new URLItem("Untitled", LIVE));
        URLHistoryActivity a = Robolectric.buildActivity(URLHistoryActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.lv_history);
        // LIVE was added last and sits at row 0, newest first.
        assertEquals(LIVE, ((TextView) row(lv, 0).findViewById(R.id.tv_url)).getText().toString());

        // Row 1 is CLIP, and the add dialog must be pre-filled with its URL.
        lv.performItemClick(row(lv, 1), 1, 1);
        pick(2);
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(add.isShowing());
        assertEquals(CLIP, ((EditText) add.findViewById(R.id.et_url)).getText().toString());
        ((EditText) add.findViewById(R.id.et_title)).setText("Test clip");
        ok(add);
        URLItem fav = URLFavouriteController.sharedInstant().getItems().get(0);
        assertEquals("Test clip", fav.title);
        assertEquals(CLIP, fav.url);

        // Deleting row 0 removes LIVE, so CLIP is left as the only history item.
        lv.performItemClick(row(lv, 0), 0, 0);
        pick(1);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals(CLIP, history().get(0).url);
    }

    /** Edit with an empty title says "Invalid Title/URL" and keeps the item; a good edit is saved. */
    @Test
    public void favourites_edit() throws Exception {
        URLFavouriteController.sharedInstant().addItem(app, new URLItem("News", CLIP));
        URLFavouriteActivity a = Robolectric.buildActivity(URLFavouriteActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.lv_favourite);
        // The first pass tries an empty title, which is refused; the second saves a good one. Both
        // reopen the menu on row 0.
        for (String title : new String[]{"", "Loopback News"}) {
            lv.performItemClick(row(lv, 0), 0, 0);
            pick(2);
            AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) edit.findViewById(R.id.et_title)).setText(title);
            ok(edit);
            if (title.isEmpty()) {
                assertEquals("Invalid Title/URL", ShadowToast.getTextOfLatestToast());
                assertEquals("News", URLFavouriteController.sharedInstant().getItems().get(0).title);
            }
        }
        assertEquals("Loopback News", ((TextView) row(lv, 0).findViewById(R.id.tv_title)).getText().toString());
        // Drops the singleton and reloads from the cache to prove the edit was stored, not only
        // kept in memory.
        Field f = URLFavouriteController.class.getDeclaredField("instant");
        f.setAccessible(true);
        f.set(null, null);
        URLFavouriteController.sharedInstant().loadCache(app);
        assertEquals("Loopback News", URLFavouriteController.sharedInstant().getItems().get(0).title);
    }

    private Intent view(String data, boolean browsable) {
        Intent i = new Intent(Intent.ACTION_VIEW, data == null ? null : Uri.parse(data));
        if (browsable) i.addCategory(Intent.CATEGORY_BROWSABLE);
        return i;
    }

    private Intent started(Intent link) {
        IntentProcessActivity a = Robolectric.buildActivity(IntentProcessActivity.class, link).setup().get();
        assertTrue(a.isFinishing());
        return shadowOf(a).getNextStartedActivity();
    }

    /** Links from other apps: web links go to the history and the live-stream player, files by their sound. */
    @Test
    public void linksFromOtherApps() throws Exception {
        // The player and the history must both receive the unescaped form.
        Intent web = started(view(LIVE.replace("?Id=", "%3FId%3D"), true)); // as a web page escapes it
        assertEquals(LiveStreamPlayerActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(LIVE, web.getStringExtra("VideoPath"));
        assertEquals(LIVE, history().get(0).url);

        File media = new File("target/stand-in/media").getAbsoluteFile();
        // File links are routed per file: clip-ac3.mkv goes to the live-stream player and clip.mp4
        // to the ExoPlayer screen, which gets the plain path rather than the file URI.
        Intent ac3 = started(view("file://" + new File(media, "clip-ac3.mkv"), false));
        assertEquals(LiveStreamPlayerActivity.class.getName(), ac3.getComponent().getClassName());
        Intent aac = started(view("file://" + new File(media, "clip.mp4"), false));
        assertEquals(EXOPlayerActivity.class.getName(), aac.getComponent().getClassName());
        assertEquals(new File(media, "clip.mp4").getPath(), aac.getStringExtra("VideoPath"));
        // Adding CATEGORY_DEFAULT does not change how the path is passed.
        Intent named = started(view("file://" + new File(media, "clip.mp4"), false).addCategory(Intent.CATEGORY_DEFAULT));
        assertEquals(new File(media, "clip.mp4").getPath(), named.getStringExtra("VideoPath"));
        VideoItem scanned = new VideoItem(new File(media, "clip.mp4").getPath(), 0); // as the first scan finds it: no audio codec
        // The cache now holds this entry while the in-memory list no longer does; the same file
        // must still route to the ExoPlayer screen.
        VideoManager.getInstant().addVideo(scanned);
        VideoManager.getInstant().saveVideoInfoToCache(app);
        VideoManager.getInstant().getListVideo().remove(scanned);
        assertEquals(EXOPlayerActivity.class.getName(),
                started(view("file://" + new File(media, "clip.mp4"), false)).getComponent().getClassName());
        // The manifest filter must resolve http video/mp4 to this activity, while the content
        // scheme with the same type must not resolve.
        Intent typed = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://127.0.0.1/clip.mp4"), "video/mp4");
        assertEquals(IntentProcessActivity.class.getName(),
                app.getPackageManager().resolveActivity(typed, 0).activityInfo.name);
        assertNull(app.getPackageManager().resolveActivity(typed.setDataAndType(Uri.parse("content://x/1"), "video/mp4"), 0));
        // Only the first, web, link entered the history; file links and resolves add nothing.
        assertEquals(1, history().size());

        // A VIEW intent with no data is answered with the "Unsupported Link" dialog.
        Robolectric.buildActivity(IntentProcessActivity.class, view(null, false)).setup();
        assertEquals("Unsupported Link", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private LiveStreamPlayerActivity player(String url) {
        Intent i = new Intent(app, LiveStreamPlayerActivity.class).putExtra("VideoPath", url).putExtra("Type", 2);
        return Robolectric.buildActivity(LiveStreamPlayerActivity.class, i).setup().get();
    }

    /** A six-digit URL is looked up and its stream plays; an unknown code fails. */
    @Test
    public void channelCode_inPlayer() throws Exception {
        // The player receives a bare code; once the lookup succeeds, the intent's VideoPath is
        // replaced by the resolved URL.
        LiveStreamPlayerActivity a = player("246810");
        waitFor(() -> a.liveStreamPlayer.getEngineState() == Constants.ENGINE_PLAYING);
        assertEquals(CLIP, a.getIntent().getStringExtra("VideoPath"));

        LiveStreamPlayerActivity b = player("999999");
        // An unknown code finishes the player, and a toast gives the reason.
        waitFor(b::isFinishing);
        assertEquals("Failed to get URL", ShadowToast.getTextOfLatestToast());
    }

    /** A six-digit code from the drawer's "Enter code". */
    @Test
    public void channelCode_fromDrawer() throws Exception {
        BrowserActivityV2 a = browser();
        // The first code plays and the second only shows the failure text. peekNextStartedActivity
        // leaves the intent queued, so after the loop the single started intent is the one from
        // 135790.
        for (String code : new String[]{"135790", "999999"}) {
            a.findViewById(R.id.tv_enter_code).performClick();
            android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0)).setText(code);
            ok(d);
            waitFor(() -> shadowOf(a).peekNextStartedActivity() != null || shows(a.getWindow().getDecorView(), "Failed to get URL"));
        }
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(LIVE, play.getStringExtra("VideoPath"));
        assertEquals(LIVE, lastUrl());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** A live:// link (its scheme in any case) gets the channel's name (player and history) and plays the stream the decrypt service finds. */
    @Test
    public void liveLink() throws Exception {
        // The second link keeps everything after "live" but writes the scheme in upper case.
        for (String link : new String[]{LIVE, "LIVE" + LIVE.substring(4)}) {
            // Because history treats URLs that differ only in case as one entry (see rules), the
            // second add leaves the first item in place.
            URLHistoryController.sharedInstant().addItem(app, new URLItem("Untitled", link));
            LiveStreamPlayerActivity a = player(link);
            waitFor(() -> "Loopback Movies".equals(a.getIntent().getStringExtra("Name")));
            assertEquals("Loopback Movies", history().get(0).title);
            waitFor(() -> a.liveStreamPlayer.getEngineState() == Constants.ENGINE_PLAYING);
            // Checks the stream that actually plays: its video width must be 320.
            assertEquals(320, a.liveStreamPlayer.getStreamInfo().widthVideo);
        }
    }

    /** Rules: at most 20 entries, newest first; duplicates by URL ignoring case; the cache round trip; the last language; mms links. */
    @Test
    public void rules() throws Exception {
        URLHistoryController h = URLHistoryController.sharedInstant();
        for (int i = 0; i <= 20; i++) h.addItem(app, new URLItem("Untitled", "http://a/" + i));
        assertEquals(20, h.getItems().size());
        assertEquals("http://a/20", h.getItems().get(0).url);
        assertEquals("http://a/1", h.getItems().get(19).url);
        // The same URL in other case: the size stays 20 and index 15 (20 - 5) keeps its lowercase
        // URL, so the duplicate is neither moved to the top nor replaced; equals ignores case and
        // title.
        h.addItem(app, new URLItem("Other", "HTTP://A/5"));
        assertEquals(20, h.getItems().size());
        assertEquals("http://a/5", h.getItems().get(15).url);
        assertTrue(new URLItem("x", "HTTP://A/5").equals(h.getItems().get(15)));
        // setTitle finds the item case-insensitively; the new title is checked after the cache
        // reload.
        h.setTitle(app, "Five", "http://A/5");

        Field f = URLHistoryController.class.getDeclaredField("instant");
        f.setAccessible(true);
        // Dropping the singleton and reloading shows that the count, order and titles survive the
        // cache round trip.
        f.set(null, null);
        URLHistoryController.sharedInstant().loadCache(app);
        List<URLItem> back = URLHistoryController.sharedInstant().getItems();
        assertEquals(20, back.size());
        assertEquals("http://a/20", back.get(0).url);
        assertEquals("Five", back.get(15).title);

        String plist = "<plist><array><dict><key>lang_name</key><string>A</string></dict>"
                + "<dict><key>lang_name</key><string>B</string></dict></array></plist>";
        // The plist holds two dicts, and the parser returns them as a list of maps in order, so
        // index 1 holds lang_name B.
        assertEquals("B", Language.parsePlistFile(new ByteArrayInputStream(plist.getBytes())).get(1).get("lang_name"));
        assertEquals("vi", Language.getContryCode(app).get("Vietnamese"));
        assertFalse(Language.getContryCode(app).containsKey("All"));
        // mmst links become mmsh, and mmsh links pass through unchanged.
        assertEquals("mmsh://h/a", PlayEngine.convertUrl("mmst://h/a"));
        assertEquals("mmsh://h/a", PlayEngine.convertUrl("mmsh://h/a"));
    }
}
