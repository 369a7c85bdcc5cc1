/*
 * Checks the plain helpers behind the home screen without any activity. Sort orders a video list
 * in place by history or by name, and VideoItem derives a row's title, duration and size texts.
 * StringUtils converts times, sizes, paths, digits and hashes, and a VideoItem survives a JSON
 * round trip through the app's Gson wrapper. video() builds items from bare paths that need not
 * exist on disk.
 */
package com.synerex.cyrenex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.synerex.cyrenex.core.MediaItem;
import com.synerex.cyrenex.core.VideoItem;
import com.synerex.cyrenex.utils.Gson;
import com.synerex.cyrenex.utils.Sort;
import com.synerex.cyrenex.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the home screen's jobs rest on: list order, the texts of a row, the saved video list. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {

    @Before
    public void setUp() {
        host.Host.setUp(RuntimeEnvironment.getApplication(), null);
    }

    private static VideoItem video(String path, long historyIndex) {
        VideoItem item = new VideoItem(path, 0);
        item.setHistoryIndex(historyIndex);
        return item;
    }

    private static String names(List<VideoItem> list) {
        StringBuilder sb = new StringBuilder();
        for (VideoItem v : list) sb.append(v.getFileName()).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void sortRecentFirstOrByNameInPlace() {
        List<VideoItem> list = new ArrayList<>(Arrays.asList(
                video("/m/b.mp4", 1), video("/m/C.mkv", 3), video("/m/a.avi", 2)));
        // Mode 0 sorts by history index, highest first, and returns the same list object: indices
        // 3, 2, 1 give C.mkv, a.avi, b.mp4.
        assertSame(list, Sort.getInstant().sortVideo(list, 0));
        assertEquals("C.mkv a.avi b.mp4", names(list));
        // Mode 1 sorts by file name.
        Sort.getInstant().sortVideo(list, 1);
        // by name, case ignored
        assertEquals("a.avi b.mp4 C.mkv", names(list));
    }

    @Test
    public void rowTextsOfAVideoReadFromAFile() {
        VideoItem item = video("/sdcard/Movies/My.Film.mkv", 0);
        // no title or file name read: the file name, and the title without its extension
        assertEquals("My.Film.mkv", item.getFileName());
        // Only the last extension is removed, so "My.Film.mkv" keeps its inner dot as "My.Film".
        assertEquals("My.Film", item.getTitle());
        item.setTitle("Film");
        assertEquals("Film", item.getTitle());
        item.setDuration("3725000");
        // The duration string is in milliseconds: 3725000 ms is 3725 s, that is 1 h 2 min 5 s,
        // shown as "1:02:05". Text that is not a number shows as "0:00".
        assertEquals("1:02:05", item.getDuration());
        item.setDuration("n/a");
        assertEquals("0:00", item.getDuration());
        item.setSize("1572864");
        // 1572864 bytes is 1.5 x 1048576, so sizes count in powers of 1024. setSize takes either a
        // String or a long.
        assertEquals("1.5 MB", item.getSize());
        item.setSize(512L);
        assertEquals("512 B", item.getSize());
    }

    @Test
    public void stringConversionsTheJobsUse() {
        // 59999 ms rounds down to 59 s. 600000 ms is 10 minutes and stays "10:00", with no hour
        // part.
        assertEquals("0:59", StringUtils.convertMS(59999));
        assertEquals("10:00", StringUtils.convertMS(600000));
        // 2L << 30 is 2147483648 bytes, shown as "2.0 GB".
        assertEquals("2.0 GB", StringUtils.byteToSizeStr(2L << 30));
        // A trailing slash is skipped, and a path of only "/" gives null.
        assertEquals("Movies", StringUtils.getLastBitFromUrl("/sdcard/Movies/"));
        assertEquals("a.srt", StringUtils.getLastBitFromUrl("http://h/sub/a.srt"));
        assertNull(StringUtils.getLastBitFromUrl("/"));
        // Only the last dot of the last segment counts, so dots in folder names are ignored and a
        // name without a dot gives "".
        assertEquals("srt", StringUtils.extension("/x.y/a.b.srt"));
        assertEquals("", StringUtils.extension("/x.y/README"));
        // a channel code is six digits
        assertTrue(StringUtils.isNumeric("123456"));
        assertFalse(StringUtils.isNumeric("12a456"));
        assertFalse(StringUtils.isNumeric(""));
        // history and thumbnails are keyed by the md5 of a path
        assertEquals("900150983cd24fb0d6963f7d28e17f72", StringUtils.md5("abc"));
    }

    @Test
    public void savedVideoComesBackWithItsFileAndFacts() {
        VideoItem item = video("/sdcard/Movies/a.mp4", 7);
        item.setDuration(65000);
        item.setAudioCodec("aac");
        // After the item is written and read back as a VideoItem, getPath() and getUrl() both
        // return the original path.
        VideoItem back = Gson.instant().fromJson(Gson.instant().toJson(item, VideoItem.class), VideoItem.class);
        assertEquals("/sdcard/Movies/a.mp4", back.getPath().getPath());
        assertEquals("/sdcard/Movies/a.mp4", ((MediaItem) back).getUrl());
        assertEquals("1:05", back.getDuration());
        assertEquals("aac", back.getAudioCodec());
    }
}
