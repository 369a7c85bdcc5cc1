/*
 * Runs the SMB browsing screens end to end under Robolectric against a real Samba process on the
 * loopback address. setUp builds a share tree once, while the static started flag is still false,
 * then starts the server. The tree holds a generated two-second video, a text file, an empty
 * folder and a public copy of the video. Each test then either drives HostActivity's scan and
 * connect dialog or sets SmbFileActivity.rootSmbFile directly and walks folders. The helpers all
 * follow one pattern: act on a view, pump the main looper with waitFor until a background result
 * appears, then read rows or the next started Intent.
 */
package com.synerex.cyrenex.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mxnplayer.android.R;
import com.synerex.cyrenex.controller.SmbServerManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** SMB shares against Samba on 127.0.0.1:445 (stubs/samba/start.sh): shares "public" (guest) and "private" (smbuser). */
@RunWith(RobolectricTestRunner.class)
public class SmbServerTest {
    /**
     * The path is relative to the working directory; start.sh is given this path, and the
     * streaming test compares bytes against CLIP.
     */
    static final File SHARE = new File("target/smbshare");
    static final File CLIP = new File(SHARE, "private/movies/clip.mp4");
    /**
     * Static, so the expensive setup runs only on the first setUp and later tests reuse the
     * running Samba and its files.
     */
    static boolean started;

    @Before
    public void setUp() throws Exception {
        // This runs before the started check, so every test gets host setup even when the share
        // already exists.
        host.Host.setUp(RuntimeEnvironment.getApplication(), null);
        if (started)
            return;
        // mkdirs also creates private/movies, which gives the notes.txt write below its parent
        // folder.
        new File(SHARE, "private/movies/empty").mkdirs();
        new File(SHARE, "public").mkdirs();
        // A file that is not a video goes into movies; the browse test expects only clip.mp4 and
        // empty to be listed, so this row must be filtered out.
        Files.write(new File(SHARE, "private/movies/notes.txt").toPath(), "not a video".getBytes());
        // Generates 2 s of a 160x120 test pattern at 10 fps; the width 160 is what the play test
        // later reads back through ffprobe, and -y overwrites a clip left over from a previous
        // run.
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "2",
                "-c:v", "mpeg4", CLIP.getPath());
        // REPLACE_EXISTING lets reruns overwrite the public copy made by an earlier run.
        Files.copy(CLIP.toPath(), new File(SHARE, "public/clip.mp4").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The server starts last, so it serves the finished tree.
        run("bash", "stubs/samba/start.sh", SHARE.getPath());
        started = true;
    }

    static void run(String... command) throws Exception {
        // waitFor blocks until the process ends, so each command must terminate. A non-zero exit
        // fails the test, with the command line as the message.
        assertEquals(Arrays.toString(command), 0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /** Runs the main looper, its clock 100 ms on each turn, until done is true (30 s at most). */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // done is checked before each turn, so a condition that is already true returns without
        // idling. The real 50 ms sleep lets background threads such as jcifs and the sockets make
        // progress, while the looper clock advances 100 ms per turn so delayed posts fire soon.
        for (long end = System.currentTimeMillis() + 30000; !done.call(); Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The deadline is checked after idling, so one extra turn can run past 30 s before
            // fail.
            if (System.currentTimeMillis() > end)
                fail("timed out");
        }
    }

    /**
     * Searches depth-first for a TextView whose text equals text. A match counts only if it is
     * shown; a hidden match returns false for that branch, and the parent loop goes on with its
     * siblings.
     */
    static boolean shows(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return v.isShown();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (shows(((ViewGroup) v).getChildAt(i), text))
                return true;
        return false;
    }

    /**
     * Host rows carry their text in tv_ip and file rows in tv_name. getView with a null
     * convertView inflates a fresh row on each call, so this works even though the list was never
     * laid out.
     */
    static String rowText(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(
                list.getId() == R.id.lv_hosts ? R.id.tv_ip : R.id.tv_name)).getText().toString();
    }

    /** The rows' texts, sorted (the server lists in its own order). */
    static String[] rows(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        String[] names = new String[list.getCount()];
        for (int i = 0; i < names.length; i++)
            names[i] = rowText(list, i);
        // Sorting makes the comparison independent of server order, e.g. {"public","private"}
        // becomes {"private","public"}.
        Arrays.sort(names);
        return names;
    }

    static void clickRow(Activity activity, int listId, String name) {
        ListView list = activity.findViewById(listId);
        int position = 0;
        // A linear scan for the first row whose text matches; name must be among the rows.
        while (!rowText(list, position).equals(name))
            position++;
        // The freshly inflated row is passed as the clicked view, and the listener receives
        // position and id both equal to the row index.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static HostActivity scannedHosts() throws Exception {
        // Clearing the static list makes the new HostActivity scan again instead of reusing a list
        // left by another test.
        HostActivity.listHost = null;
        final HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The toolbar progress bar going GONE serves as the signal that the scan has finished.
        waitFor(() -> activity.findViewById(R.id.toolbar_progress_bar).getVisibility() == View.GONE);
        return activity;
    }

    /** Connects through the dialog; returns the SmbFileActivity opened, or null (then "Failed to connect" shows). */
    static SmbFileActivity connect(final HostActivity hosts, String user, String pass) throws Exception {
        hosts.findViewById(R.id.fab).performClick();
        // The fab click has just opened the connect dialog, so the latest dialog is that one.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_host)).setText("127.0.0.1");
        ((EditText) dialog.findViewById(R.id.et_user)).setText(user);
        ((EditText) dialog.findViewById(R.id.et_pass)).setText(pass);
        // When user is null the fields are set empty and the guest checkbox is ticked.
        if (user == null)
            dialog.findViewById(R.id.cb_as_guest).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button, the latest dialog is the connecting dialog; its closing marks
        // the end of the attempt, whether it succeeded or failed.
        final Dialog connecting = ShadowDialog.getLatestDialog();
        waitFor(() -> !connecting.isShowing());
        // One more idle runs whatever the dismissal posted, such as the activity start or the
        // failure message, before the intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(hosts).getNextStartedActivity();
        // No started intent means the connection failed; otherwise SmbFileActivity is built from
        // that intent and waited on until it is listed.
        return next == null ? null : listed(Robolectric.buildActivity(SmbFileActivity.class, next).setup()).get();
    }

    /** Waits until the folder's listing (off the UI thread) has filled the list or closed the screen. */
    static ActivityController<SmbFileActivity> listed(ActivityController<SmbFileActivity> folder) throws Exception {
        // Finishing also ends the wait, because an empty folder closes its screen instead of
        // showing rows, and waiting for rows alone would time out.
        waitFor(() -> ((ListView) folder.get().findViewById(R.id.lv_files)).getCount() > 0 || folder.get().isFinishing());
        return folder;
    }

    static SmbFileActivity open(Activity from, String name) throws Exception {
        return openFolder(from, name).get();
    }

    static ActivityController<SmbFileActivity> openFolder(Activity from, String name) throws Exception {
        clickRow(from, R.id.lv_files, name);
        // getNextStartedActivity consumes the intent, so later calls see only starts made after
        // this one.
        return listed(Robolectric.buildActivity(SmbFileActivity.class, shadowOf(from).getNextStartedActivity()).setup());
    }

    @Test
    public void findHostsListsTheSambaServerAndKeepsTheList() throws Exception {
        HostActivity activity = scannedHosts();
        assertArrayEquals(new String[]{"127.0.0.1"}, rows(activity, R.id.lv_hosts));
        assertTrue(shows(activity.getWindow().getDecorView(), "1 devices"));

        // listHost is not cleared here, so no scan task is created and the rows come from the
        // static list of the first scan.
        HostActivity again = Robolectric.buildActivity(HostActivity.class).setup().get();
        assertEquals(null, again.scanHostsAsyncTask);
        assertArrayEquals(new String[]{"127.0.0.1"}, rows(again, R.id.lv_hosts));
    }

    @Test
    public void connectWithWrongPasswordGuestAndUser() throws Exception {
        HostActivity hosts = scannedHosts();
        clickRow(hosts, R.id.lv_hosts, "127.0.0.1");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("127.0.0.1", ((EditText) dialog.findViewById(R.id.et_host)).getText().toString());
        dialog.dismiss();

        // first, while no guest session to the server is open: jcifs would list a server's shares
        // anonymously once one is
        assertEquals(null, connect(hosts, "smbuser", "wrong"));
        // The failure message appears on the host screen itself, not on the closed dialog.
        waitFor(() -> shows(hosts.getWindow().getDecorView(), "Failed to connect"));
        hosts.findViewById(R.id.fab).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The reopened dialog is pre-filled with the user name from the failed attempt.
        assertEquals("smbuser", ((EditText) dialog.findViewById(R.id.et_user)).getText().toString());
        dialog.dismiss();

        // With the right password, the root lists both shares.
        SmbFileActivity user = connect(hosts, "smbuser", "smbpass");
        assertArrayEquals(new String[]{"private", "public"}, rows(user, R.id.lv_files));

        // A guest also sees both share names, but opening public lists only clip.mp4.
        SmbFileActivity guest = connect(hosts, null, null);
        assertArrayEquals(new String[]{"private", "public"}, rows(guest, R.id.lv_files));
        assertArrayEquals(new String[]{"clip.mp4"}, rows(open(guest, "public"), R.id.lv_files));
    }

    @Test
    public void browseShowsFoldersAndVideosAndSurvivesRecreation() throws Exception {
        // Skips HostActivity: an SmbFileActivity built without an intent lists this static root.
        SmbFileActivity.rootSmbFile = SmbServerManager.getInstant().connect("127.0.0.1", "smbuser", "smbpass");
        SmbFileActivity root = listed(Robolectric.buildActivity(SmbFileActivity.class).setup()).get();
        ActivityController<SmbFileActivity> controller = openFolder(open(root, "private"), "movies");
        SmbFileActivity movies = controller.get();
        // The action bar title is the folder's name.
        assertEquals("movies", movies.getSupportActionBar().getTitle());
        assertArrayEquals(new String[]{"clip.mp4", "empty"}, rows(movies, R.id.lv_files));

        // open returns once the screen is finishing, since an empty folder never gets rows; the
        // toast explains why it closed.
        SmbFileActivity empty = open(movies, "empty");
        assertEquals("Video not found in there", ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());

        // recreate destroys and rebuilds the activity, so the listing must be loaded again; listed
        // waits for it before the rows are compared.
        controller.recreate();
        assertArrayEquals(new String[]{"clip.mp4", "empty"}, rows(listed(controller).get(), R.id.lv_files));
    }

    /** A server that answers 4 s late (127.0.0.2:445 forwards to Samba after a pause): the screen opens at once, then fills in. */
    @Test
    public void slowServerListsOffTheUiThread() throws Exception {
        // The backlog of 1 matches the relay thread, which accepts a single connection.
        try (ServerSocket slow = new ServerSocket(445, 1, InetAddress.getByName("127.0.0.2"))) {
            // Accepts one client, waits 4 s, then opens a socket to the real server and pumps
            // bytes both ways; any error silently ends the relay.
            new Thread(() -> {
                try (Socket in = slow.accept(); Socket out = new Socket("127.0.0.1", 445)) {
                    Thread.sleep(4000);
                    // One direction runs on a new thread and the other on this one;
                    // try-with-resources closes both sockets once the server-to-client copy ends.
                    new Thread(() -> copy(in, out)).start();
                    copy(out, in);
                } catch (Exception ignored) {
                }
            }).start();
            // Points at the relay address with an empty domain, so each SMB exchange starts only
            // after the 4 s pause.
            SmbFileActivity.rootSmbFile = new SmbFile("smb://127.0.0.2/", new NtlmPasswordAuthentication("", "smbuser", "smbpass"));
            ActivityController<SmbFileActivity> root = Robolectric.buildActivity(SmbFileActivity.class).setup();
            // A count of 0 right after setup shows that setup returned without waiting for the
            // server; listed then waits, for up to 30 s, for the rows.
            assertEquals(0, ((ListView) root.get().findViewById(R.id.lv_files)).getCount());
            assertArrayEquals(new String[]{"private", "public"}, rows(listed(root).get(), R.id.lv_files));
        }
    }

    static void copy(Socket from, Socket to) {
        try {
            // transferTo copies until end of stream; an IOException from a closed socket ends the
            // copy quietly.
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        }
    }

    @Test
    public void playStreamsTheVideoWithRangesUntilTheAppExits() throws Exception {
        SmbFileActivity.rootSmbFile = SmbServerManager.getInstant().connect("127.0.0.1", "smbuser", "smbpass");
        final SmbFileActivity movies = open(open(listed(Robolectric.buildActivity(SmbFileActivity.class).setup()).get(), "private"), "movies");
        clickRow(movies, R.id.lv_files, "clip.mp4");
        final Intent[] play = new Intent[1];
        // The assignment inside the lambda stores the intent in a one-slot array, because lambdas
        // can only capture effectively final locals; the play intent is polled because it starts
        // after background work.
        waitFor(() -> (play[0] = shadowOf(movies).getNextStartedActivity()) != null);
        assertEquals(LiveStreamPlayerActivity.class.getName(), play[0].getComponent().getClassName());
        assertEquals(1, play[0].getIntExtra("Type", 0));
        String url = play[0].getStringExtra("VideoPath");
        // The share path is mapped onto an HTTP server on local port 7871.
        assertEquals("http://127.0.0.1:7871/private/movies/clip.mp4", url);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Asks for bytes 100 through 199 inclusive, which is 100 bytes; copyOfRange(file, 100,
        // 200) has an exclusive end, so the two ranges match.
        connection.setRequestProperty("Range", "bytes=100-199");
        byte[] file = Files.readAllBytes(CLIP.toPath());
        assertEquals(206, connection.getResponseCode());
        // The total after the slash must be the whole file length, not the length of the range.
        assertEquals("bytes 100-199/" + file.length, connection.getHeaderField("Content-Range"));
        try (InputStream in = connection.getInputStream()) {
            assertArrayEquals(Arrays.copyOfRange(file, 100, 200), in.readAllBytes());
        }
        // Probing over HTTP must report the width 160 set by the ffmpeg command in setUp.
        assertEquals("160", host.Ffprobe.probe(url).get("video_width"));

        // After exitApp the HTTP server must stop accepting, so a new connection fails with
        // ConnectException; getting any response reaches fail instead.
        MainApplication.getInstant().exitApp(movies);
        try {
            new URL(url).openConnection().getInputStream();
            fail("still streaming");
        } catch (ConnectException expected) {
        }
    }
}
