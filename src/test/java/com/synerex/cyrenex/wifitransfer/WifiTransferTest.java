package com.synerex.cyrenex.wifitransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mxnplayer.android.R;
import com.synerex.cyrenex.controller.VideoManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Wi-Fi transfer: a browser (here plain HTTP on loopback) sends a file to the Wi-Fi transfer server. */
@RunWith(RobolectricTestRunner.class)
public class WifiTransferTest {
    /**
     * The same boundary must appear in the Content-Type header and in the body, because the server
     * splits the parts on "--" plus this string.
     */
    static final String BOUNDARY = "----b0undary";
    /**
     * Kept so tearDown can drive the activity through pause, stop and destroy.
     */
    ActivityController<WifiTransferActivity> controller;
    WifiTransferActivity activity;

    @Before
    public void setUp() {
        host.Host.setUp(RuntimeEnvironment.getApplication(), null);
        controller = Robolectric.buildActivity(WifiTransferActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy(); // stops a running server
    }

    /**
     * Polls for at most 30 seconds. Each round runs 100 ms of main-looper time, so posted UI
     * updates happen, then sleeps 50 ms of real time so the server's threads can progress. A
     * condition that is already true returns at once, without idling.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // Each round sleeps at least 50 ms, so at most about 30000 / 50 = 600 rounds run before
        // the test fails with "timed out".
        for (long end = System.currentTimeMillis() + 30000; !done.call(); Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (System.currentTimeMillis() > end)
                fail("timed out");
        }
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Switches the server on; returns the address shown. */
    String switchOn() throws Exception {
        activity.findViewById(R.id.s_on_off).performClick();
        waitFor(() -> activity.findViewById(R.id.ll_ip).getVisibility() == View.VISIBLE);
        assertEquals("Tap to Disable", text(R.id.tv_on_off));
        return text(R.id.tv_ip);
    }

    /**
     * Builds only the part's headers, ending with the blank CRLF line. The caller appends the file
     * bytes and the closing "\r\n--" + BOUNDARY + "--\r\n".
     */
    static byte[] multipartHead(String fileName) {
        return ("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: video/mp4\r\n\r\n").getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void postedVideoLandsInWifiTransferAndTheLibrary() throws Exception {
        String address = switchOn();
        assertEquals("http://127.0.0.1:8080", address);
        File folder = new File(Environment.getExternalStorageDirectory(), "WifiTransfer");
        assertTrue(folder.isDirectory());

        HttpURLConnection page = (HttpURLConnection) new URL(address).openConnection();
        // A GET of the root returns the upload page, whose form must post as multipart/form-data.
        assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("multipart/form-data"));

        File clip = new File("target/wifi-clip.mp4");
        // Makes a real 1-second, 160x120, 10 fps MPEG-4 clip with ffmpeg's lavfi test source. A
        // missing ffmpeg makes start() throw, and a failing one gives a nonzero exit code, so the
        // test stops here.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=size=160x120:rate=10", "-t", "1", "-c:v", "mpeg4", clip.getPath()).inheritIO().start().waitFor());
        byte[] video = Files.readAllBytes(clip.toPath());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(multipartHead("clip.mp4"));
        body.write(video);
        body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection post = (HttpURLConnection) new URL(address).openConnection();
        // setDoOutput(true) turns HttpURLConnection's default GET into a POST.
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        // Closing the stream ends the body before getResponseCode sends the request and waits for
        // the reply.
        try (OutputStream out = post.getOutputStream()) {
            body.writeTo(out);
        }
        assertEquals(200, post.getResponseCode());
        assertTrue(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("1 file(s) received"));

        File landed = new File(folder, "clip.mp4");
        // The landed file reaches VideoManager asynchronously, so the test polls until the library
        // knows its path.
        waitFor(() -> VideoManager.getInstant().getVideoItem(landed.getPath()) != null);
        // Byte-equality shows that no boundary or header bytes leaked into the stored file.
        assertArrayEquals(video, Files.readAllBytes(landed.toPath()));
        assertEquals(activity.getString(R.string.wifi_transfer_text), text(R.id.tv_status));

        // The second click switches the server off again.
        activity.findViewById(R.id.s_on_off).performClick();
        waitFor(() -> activity.findViewById(R.id.ll_ip).getVisibility() == View.GONE);
        assertEquals("Tap to Enable", text(R.id.tv_on_off));
        // Only ConnectException counts as success here; any other IOException still fails the
        // test.
        try {
            new URL(address).openConnection().getInputStream();
            fail("server still on");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void brokenUploadIsATransferError() throws Exception {
        switchOn();
        // A raw socket lets the request declare a Content-Length that the body never reaches,
        // which HttpURLConnection would not send.
        try (Socket socket = new Socket("127.0.0.1", 8080)) {
            OutputStream out = socket.getOutputStream();
            // 100000 bytes are promised, but only the part header plus 5000 zero bytes follow, so
            // the body ends far short.
            out.write(("POST / HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: multipart/form-data; boundary=" + BOUNDARY
                    + "\r\nContent-Length: 100000\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(multipartHead("broken.mp4"));
            out.write(new byte[5000]);
            // shutdownOutput ends the request stream but leaves the socket open for reading the
            // server's reply, which closing the socket would lose.
            socket.shutdownOutput(); // the browser went away
            InputStream in = socket.getInputStream();
            // readAllBytes returns once the server closes the connection.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("File transfer error"));
        }
        waitFor(() -> "File transfer error".equals(ShadowToast.getTextOfLatestToast()));
        // The partial upload must not be left in the WifiTransfer folder.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "WifiTransfer/broken.mp4").exists());
    }

    @Test
    public void unwritableStorageDoesNotStart() throws Exception {
        // Host.setUp mounted storage, so the state is changed here, after setup and before the
        // click.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.findViewById(R.id.s_on_off).performClick();
        // Idling runs the posted work that shows the toast; no server thread is involved, so no
        // polling is needed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Failed to start. Sdcard could invalid", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_ip).getVisibility());
    }
}
