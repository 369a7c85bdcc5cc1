/*
 * Checks the SRT parser on one file holding a byte order mark, CRLF endings, a block with an
 * unreadable time line, a repeated start time and a late hour, then checks that UTF-16 text reads
 * only when that charset is named. A second test drives SubtitleManager through loading, lookups
 * by playback time, a non-SRT path, a missing file, clearing, and a stored preference that hides
 * captions. Every input is written into a JUnit temporary folder.
 */
package com.bridalio.subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SRT parser's rules and SubtitleManager's timing. */
@RunWith(RobolectricTestRunner.class)
public class SubtitleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host.Host.setUp(app, null);
    }

    /**
     * Encodes the text with the named charset before writing, so each test sets the exact bytes
     * the parser reads.
     */
    private File write(String name, String text, String charset) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(charset));
        return f;
    }

    @Test
    public void srtBlocksTimesAndText() throws Exception {
        File f = write("a.srt", "\uFEFF1\r\n00:00:01,000 --> 00:00:03,500\r\nHello\r\n  <i>world</i>  \r\n\r\n"
                + "2\r\nnot a time\r\nlost line\r\n\r\n"
                + "3\r\n00:00:01,000 --> 00:00:02,000 X1:40 X2:600\r\nSame start\r\n\r\n\r\n"
                + "4\r\n01:02:03,450 --> 01:02:04,000\r\nLate\r\n", "UTF-8");
        // Caption keys are start times in milliseconds. Block 2 is dropped for its bad time line.
        // Block 3 repeats block 1's start of 1000 and is kept one millisecond later at 1001.
        // 01:02:03,450 gives 3600000 + 120000 + 3000 + 450 = 3723450. The list comparison also
        // needs the keys to iterate in ascending order.
        TimedTextObject t = new FormatSRT().parseFile("a", f, null);
        assertEquals(Arrays.asList(1000, 1001, 3723450), Arrays.asList(t.captions.keySet().toArray()));
        // Both text lines are trimmed and joined with "<br />", and inline tags such as <i> stay
        // in the content.
        assertEquals("Hello<br /><i>world</i>", t.captions.get(1000).content);
        assertEquals(3500, t.captions.get(1000).end.mseconds);
        // The extra fields after the end time on block 3's time line do not stop that block from
        // parsing.
        assertEquals("Same start", t.captions.get(1001).content);
        assertEquals(3724000, t.captions.get(3723450).end.mseconds);
    }

    @Test
    public void charsetDecidesWhatIsRead() throws Exception {
        File f = write("u16.srt", "1\n00:00:01,000 --> 00:00:02,000\n\u00dcber\n", "UTF-16");
        // Read without a charset, the UTF-16 bytes yield no caption and no exception; named, the
        // same file gives the text at 1000.
        assertTrue(new FormatSRT().parseFile("u16", f, null).captions.isEmpty());
        assertEquals("\u00dcber", new FormatSRT().parseFile("u16", f, "UTF-16").captions.get(1000).content);
        assertTrue(new FormatSRT().parseFile("junk", write("junk.srt", "just some words\n\nmore\n", "UTF-8"), null)
                .captions.isEmpty());
    }

    @Test
    public void managerFindsTheCaptionOfATime() throws Exception {
        SubtitleManager m = new SubtitleManager(app);
        // Before anything is loaded the lookup returns null, unlike the empty string returned
        // between captions.
        assertNull(m.getCurrentContent(0));
        File srt = write("clip.srt", "1\n00:00:01,000 --> 00:00:03,500\nOne\n\n2\n00:00:05,000 --> 00:00:06,000\nTwo\n", "UTF-8");
        assertTrue(m.parseSubtitle(srt.getPath(), null));
        assertTrue(m.isSubtitleAvailable());
        // A caption runs from its start up to but not including its end: 999 is before "One", 3499
        // is inside it, and 3500 is already past it.
        assertEquals("", m.getCurrentContent(999));
        assertEquals("One", m.getCurrentContent(1000));
        assertEquals("One", m.getCurrentContent(3499));
        assertEquals("", m.getCurrentContent(3500));
        assertEquals("Two", m.getCurrentContent(5000));
        // Only .srt files are parsed; another file leaves the loaded subtitle in place.
        assertTrue(m.parseSubtitle(write("clip.txt", "x", "UTF-8").getPath(), null));
        assertEquals("Two", m.getCurrentContent(5999));
        assertFalse(m.parseSubtitle(new File(tmp.getRoot(), "missing.srt").getPath(), null));
        m.clearSubtitle();
        assertFalse(m.isSubtitleAvailable());

        // Display switched off in its preferences: captions load but none is available.
        app.getSharedPreferences(SubtitleManager.class.getName(), Context.MODE_PRIVATE).edit()
                .putBoolean("display_sub", false).commit();
        // The flag sits under "display_sub" in preferences named after the SubtitleManager class,
        // and this manager is built after it is written.
        SubtitleManager off = new SubtitleManager(app);
        assertTrue(off.parseSubtitle(srt.getPath(), null));
        assertFalse(off.isSubtitleAvailable());
    }
}
