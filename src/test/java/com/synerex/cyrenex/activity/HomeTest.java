/*
 * Drives the home screen activities under Robolectric over a library built in setUp. Three empty
 * video files sit in two folders under external storage, each with a duration, a size and a
 * history index, and the list is saved to VideoManager's cache with a stored flag under preference
 * key "8". Tests start the launcher, the home list in folder and video mode, the drawer, settings,
 * about and the folder list, then check views, started intents, dialogs and stored preferences.
 * idle() advances the main looper two seconds, and frames() also draws the window so drawer slides
 * finish.
 */
package com.synerex.cyrenex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.mxnplayer.android.R;
import com.synerex.cyrenex.controller.History;
import com.synerex.cyrenex.controller.VideoManager;
import com.synerex.cyrenex.core.FolderItem;
import com.synerex.cyrenex.core.VideoItem;
import com.synerex.cyrenex.wifitransfer.WifiTransferActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The home screen, its drawer and list mode, settings, about and folders. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host.Host.setUp(app, null);
        // Granted before any activity starts, so the screens find the permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File root = Environment.getExternalStorageDirectory();
        // Two folders, three videos; Sintel was played last, Holiday before it.
        ArrayList<VideoItem> list = new ArrayList<>();
        // History indices 2, 1 and 0; the recent strip later holds only the first two.
        list.add(video(root, "Movies/Sintel.mp4", 2));
        list.add(video(root, "Movies/Holiday.mkv", 1));
        list.add(video(root, "Camera/clip1.mp4", 0));
        VideoManager.getInstant().setListVideo(list);
        // A later start: the library was saved and the first full scan is done.
        VideoManager.getInstant().saveVideoInfoToCache(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("8", true).commit();
    }

    /**
     * Creates a real empty file and records the history index through History, keyed by the item's
     * URL. The 65000 ms duration later shows as "1:05".
     */
    private static VideoItem video(File root, String path, long historyIndex) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        f.createNewFile();
        VideoItem item = new VideoItem(f.getPath(), 0);
        item.setDuration(65000);
        item.setSize(26526L);
        History.getInstant().saveHistoryIndexOfItem(RuntimeEnvironment.getApplication(), item.getUrl(), historyIndex);
        return item;
    }

    private static void idle() {
        // Two seconds of looper time, so delayed posts up to that length also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Runs the main looper and draws frames so that the drawer's slide ends. */
    private static void frames(android.app.Activity a) {
        View decor = a.getWindow().getDecorView();
        // The bitmap takes the decor's size, so the decor must already be laid out with a non-zero
        // size, which setup() provides.
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        // Forty steps of 20 ms advance 800 ms in all, with a draw at each step so the drawer's
        // slide moves on.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            decor.draw(canvas);
        }
    }

    private static String title(android.app.Activity a) {
        return String.valueOf(((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void startShowsFoldersRecentStripToolbarAndButton() {
        EdgeActivity edge = Robolectric.buildActivity(EdgeActivity.class).setup().get();
        // EdgeActivity forwards straight to BrowserActivityV2 and finishes, and the forwarded
        // intent is reused to build the home screen.
        Intent next = shadowOf(edge).getNextStartedActivity();
        assertEquals(BrowserActivityV2.class.getName(), next.getComponent().getClassName());
        assertTrue(edge.isFinishing());

        BrowserActivityV2 home = Robolectric.buildActivity(BrowserActivityV2.class, next).setup().get();
        idle();
        assertEquals("Video Player", title(home));
        ListView lv = home.findViewById(R.id.lv_home);
        // header + Camera + Movies (folders in the order of their first video by name)
        assertEquals(3, lv.getCount());
        // Row 2 is Movies, and its two files make "2 videos".
        View row = lv.getAdapter().getView(2, null, lv);
        assertEquals("Movies", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("2 videos", ((TextView) row.findViewById(R.id.tv_total_video)).getText().toString());
        // The strip holds the two played videos, the last played first.
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_recent_video).getVisibility());
        RecyclerView rv = home.findViewById(R.id.rv_recent_video);
        // getChildAt needs the strip laid out, which the idle() above allowed.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Sintel.mp4", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        assertNotNull(shadowOf(home).getOptionsMenu().findItem(R.id.menu_browser_refresh));
        assertNotNull(shadowOf(home).getOptionsMenu().findItem(R.id.menu_browser_open_stream));
        // The floating button opens the same Network Stream dialog as the drawer's stream entry.
        home.findViewById(R.id.fab).performClick();
        assertEquals("Network Stream", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndCloseTheDrawer() {
        BrowserActivityV2 home = Robolectric.buildActivity(BrowserActivityV2.class).setup().get();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // ids and opened are parallel arrays: each click must start the class at the same index,
        // and null marks the entry that starts a mail chooser.
        int[] ids = {R.id.tv_history, R.id.tv_favourite, R.id.tv_wifi_transfer, R.id.tv_phone_memory,
                R.id.tv_shared_server, R.id.tv_settings, R.id.tv_about, R.id.tv_contact_us};
        Class<?>[] opened = {URLHistoryActivity.class, URLFavouriteActivity.class, WifiTransferActivity.class,
                SdcardActivity.class, HostActivity.class, SettingActivity.class, AboutActivity.class, null};
        for (int i = 0; i < ids.length; i++) {
            // Each round opens the drawer and lets frames() finish the slide. It then clicks the
            // entry and checks that the drawer closed and which intent was started.
            drawer.openDrawer(GravityCompat.START);
            frames(home);
            assertTrue(drawer.isDrawerOpen(GravityCompat.START));
            home.findViewById(ids[i]).performClick();
            frames(home);
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
            Intent started = shadowOf(home).getNextStartedActivity();
            if (opened[i] != null) {
                assertEquals(opened[i].getName(), started.getComponent().getClassName());
            } else {
                // contact us: a mail to the system
                Intent mail = started.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_SENDTO, mail.getAction());
                assertEquals("mailto:support@example.com", mail.getDataString());
            }
        }
        drawer.openDrawer(GravityCompat.START);
        frames(home);
        home.findViewById(R.id.tv_open_magnet).performClick();
        frames(home);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("Network Stream", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // performClick calls the listener directly, so the drawer need not be open here.
        home.findViewById(R.id.tv_enter_code).performClick();
        assertEquals("Enter code", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void listModeIsSavedAndUsedAtNextStart() {
        BrowserActivityV2 home = Robolectric.buildActivity(BrowserActivityV2.class).setup().get();
        assertEquals("Video Player", title(home));
        shadowOf(home).clickMenuItem(R.id.menu_browser_more);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The entry's title names the mode it switches to, not the current one.
        assertEquals("Show all videos", popup.getMenu().findItem(R.id.menu_change_list).getTitle().toString());
        popup.getMenu().performIdentifierAction(R.id.menu_change_list, 0);
        idle();
        assertEquals("Videos", title(home));
        // The chosen mode is stored as the int "list" in preferences named after the
        // BrowserActivityV2 class.
        assertEquals(BrowserActivityV2.LIST_VIDEO, app.getSharedPreferences(BrowserActivityV2.class.getName(),
                Context.MODE_PRIVATE).getInt("list", -1));

        // A new home activity reads that preference and opens in video mode.
        BrowserActivityV2 again = Robolectric.buildActivity(BrowserActivityV2.class).setup().get();
        assertEquals("Videos", title(again));
        ListView lv = again.findViewById(R.id.lv_home);
        // The header plus three videos; row 1 is the first video, clip1.mp4.
        assertEquals(4, lv.getCount());
        View row = lv.getAdapter().getView(1, null, lv);
        assertEquals("clip1.mp4", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("1:05", ((TextView) row.findViewById(R.id.tv_duration)).getText().toString());
        shadowOf(again).clickMenuItem(R.id.menu_browser_more);
        PopupMenu back = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Show folders", back.getMenu().findItem(R.id.menu_change_list).getTitle().toString());
        back.getMenu().performIdentifierAction(R.id.menu_change_list, 0);
        // Switching back changes the title without running the looper.
        assertEquals("Video Player", title(again));
    }

    @Test
    public void settingsShowDefaultsAndStoreWhatPlayersRead() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle();
        // The four preferences are checked at their defaults before anything is changed.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fl_setting);
        ListPreference decoder = (ListPreference) fragment.findPreference("6");
        CheckBoxPreference passthrough = (CheckBoxPreference) fragment.findPreference("4");
        CheckBoxPreference showSub = (CheckBoxPreference) fragment.findPreference("5");
        ListPreference language = (ListPreference) fragment.findPreference("3");
        assertEquals("0", decoder.getValue());
        assertFalse(passthrough.isChecked());
        assertTrue(showSub.isChecked());
        assertEquals("All", language.getValue());
        // The decoder row's summary is the R.array.decoders entry for value "0".
        assertEquals(app.getResources().getStringArray(R.array.decoders)[0], decoder.getSummary().toString());

        // The user taps the decoder row and picks the second decoder, then ticks passthrough.
        ListView lv = fragment.getView().findViewById(android.R.id.list);
        // Row 0 of the preference list is the decoder and row 1 the passthrough box, as the values
        // each click changes show.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        // The list posts its dismiss on the dialog's window, which does not run here: dismiss as it would.
        dialog.dismiss();
        idle();
        assertEquals("1", decoder.getValue());
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        idle();
        // Read the way LiveStreamPlayerActivity reads them when it opens.
        assertEquals(1, (int) Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(app).getString("6", "0")));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("4", false));
        // The subtitle box was never touched, yet true is read against a fallback of false, so its
        // default was written to the preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("5", false));
    }

    @Test
    public void aboutShowsNameAndVersionAndContactsUs() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Video Player", ((TextView) about.findViewById(R.id.tv_app_name)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        about.findViewById(R.id.tv_contact_us).performClick();
        // Contact us starts a chooser whose EXTRA_INTENT holds the mail intent.
        Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@example.com", mail.getDataString());
    }

    @Test
    public void foldersListAndOpenTheVideosOfOne() {
        FolderActivity activity = Robolectric.buildActivity(FolderActivity.class).setup().get();
        ListView lv = activity.findViewById(R.id.lv_folder);
        // Only the two folders, with no header row, and Camera comes first.
        assertEquals(2, lv.getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Camera", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        // The count is written as "1 videos", with no singular form.
        assertEquals("1 videos", ((TextView) row.findViewById(R.id.tv_total_video)).getText().toString());
        lv.performItemClick(row, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideosActivity.class.getName(), started.getComponent().getClassName());
        // The folder travels as a Serializable extra under "FolderItem", and its path is the
        // Camera directory under external storage.
        FolderItem folder = (FolderItem) started.getSerializableExtra("FolderItem");
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Camera"), folder.getPath());
    }
}
