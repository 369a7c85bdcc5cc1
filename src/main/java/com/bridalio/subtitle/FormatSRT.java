package com.bridalio.subtitle;

import com.bridalio.utils.CLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads SubRip files: blocks of a number, a "start --> end" line and text lines, with blank lines
 * between blocks.
 */
public class FormatSRT {
    String tag = FormatSRT.class.getSimpleName();
    private static final Pattern TIMING = Pattern.compile(
            "^(\\d+:\\d\\d:\\d\\d[,.]\\d{3})\\s*-->\\s*(\\d+:\\d\\d:\\d\\d[,.]\\d{3})");

    /**
     * Reads the file in the given charset, UTF-8 when null; a leading byte order mark is dropped.
     * A block without a readable "start --> end" line is skipped, so a file that is not SRT (or is
     * read in the wrong charset) gives no captions. Text lines are trimmed and joined with
     * "<br />"; a caption starting at the same time as an earlier one is kept 1 ms later.
     */
    public TimedTextObject parseFile(String name, File file, String charset) throws IOException {
        TimedTextObject tto = new TimedTextObject();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                charset == null ? "UTF-8" : charset));
        try {
            Caption caption = null;
            String line;
            while ((line = in.readLine()) != null) {
                line = line.replace("\uFEFF", "").trim();
                if (line.length() == 0) {
                    caption = null;
                } else if (caption != null) {
                    caption.content = caption.content.length() == 0 ? line : caption.content + "<br />" + line;
                } else {
                    Matcher m = TIMING.matcher(line);
                    if (m.find()) {
                        caption = new Caption();
                        caption.end = new Time(m.group(2));
                        int start = new Time(m.group(1)).mseconds;
                        while (tto.captions.containsKey(start)) {
                            start++;
                        }
                        tto.captions.put(start, caption);
                    }
                }
            }
        } finally {
            in.close();
        }
        CLog.i(tag, name + ": " + tto.captions.size() + " captions");
        return tto;
    }
}
