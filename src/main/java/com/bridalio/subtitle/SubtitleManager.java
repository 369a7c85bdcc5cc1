/*
 * Keeps the state needed to show subtitles during playback. It holds the display, color, size and
 * delay settings, which are read once from private shared preferences at construction. It also
 * holds a caption set parsed from an SRT file and the last caption text looked up. A caller loads
 * captions with parseSubtitle, checks isSubtitleAvailable, then polls getCurrentContent with the
 * playback position in milliseconds. The setters here change only the in-memory fields.
 */
package com.bridalio.subtitle;

import android.content.Context;
import android.graphics.Color;

import java.io.File;
import java.io.IOException;
import java.util.Set;

public class SubtitleManager {
    public static final int supportedColorText[] = {Color.WHITE, 0x0ff00000, Color.RED, Color.BLUE, Color.YELLOW};
    public static final int supportedFontSize[] = {10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
    public static final String supportedSubtitleFormat[] = {".srt", ".SRT"};
    static String SHARE_FILE = SubtitleManager.class.getName();
    static String SHARE_DISPLAY_SUB = "display_sub";
    static String SHARE_TEXT_COLOR = "text_color";
    static String SHARE_FONT_SIZE = "font_size";
    static String SHARE_DELAY = "delay";
    private TimedTextObject timedText;
    private String currentContent;

    private boolean bSubtitle = true;

    private int textColor = Color.WHITE;
    private int textSize = 15;

    private int delay = 0;

    /**
     * Each setting falls back to a default when its key is absent: subtitles shown, white text,
     * size 15 and delay 0.
     */
    public SubtitleManager(Context activity) {
        bSubtitle = activity.getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE).getBoolean(SHARE_DISPLAY_SUB, true);
        textColor = activity.getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE).getInt(SHARE_TEXT_COLOR, Color.WHITE);
        textSize = activity.getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE).getInt(SHARE_FONT_SIZE, 15);
        delay = activity.getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE).getInt(SHARE_DELAY, 0);
    }

    /**
     * True only when display is switched on and at least one caption is loaded; a loaded but empty
     * caption map counts as unavailable.
     */
    public boolean isSubtitleAvailable() {
        return (bSubtitle && timedText != null && timedText.captions != null && timedText.captions.size() > 0);
    }

    public void clearSubtitle() {
        timedText = null;
    }

    /**
     * Returns null when no captions are loaded, the empty string when no caption covers the time,
     * and otherwise that caption's text.
     */
    public String getCurrentContent(int mSecond) throws Exception {
        String ret = null;
        if (timedText != null && timedText.captions != null) {

            Set<Integer> time = timedText.captions.keySet();
            Integer[] aTime = time.toArray(new Integer[0]);
            if (aTime != null) {
                int t = -1;
                // Takes the first key in the map's iteration order whose caption starts at or
                // before mSecond and ends strictly after it; for example, a caption from 1000 to
                // 3000 matches 2000 but not 3000.
                for (int i = 0; i < aTime.length; i++) {
                    if (aTime[i] <= mSecond && timedText.captions.get(aTime[i]).end.mseconds > mSecond) {
                        t = aTime[i];
                        break;
                    }
                }

                if (t != -1) {
                    ret = timedText.captions.get(t).content;
                } else {
                    ret = "";
                }
            }
        }
        // A null result leaves the remembered content unchanged, so getCurrentContent() keeps
        // returning the last value found.
        if (ret != null)
            currentContent = ret;
        return ret;

    }

    /**
     * Returns false for a null path or a file that does not exist, without touching loaded
     * captions.
     */
    public boolean parseSubtitle(String path, String charset) {

        if (path != null && new File(path).exists()) {
            if (path.endsWith(".srt") || path.endsWith(".SRT")) {
                FormatSRT sRTParseSubtitle = new FormatSRT();
                try {
                    // A null parse result replaces any earlier captions and reports failure; an
                    // IOException instead leaves the earlier captions in place.
                    timedText = sRTParseSubtitle.parseFile(path, new File(path), charset);
                    if (timedText != null)
                        return true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }

            //Unsupported format: report whether a subtitle is already loaded
            return timedText != null;
        }
        return false;
    }

    public boolean isbSubtitle() {
        return bSubtitle;
    }

    public void setbSubtitle(boolean bSubtitle) {
        this.bSubtitle = bSubtitle;
    }

    public TimedTextObject getTimedText() {
        return timedText;
    }

    public void setTimedText(TimedTextObject timedText) {
        this.timedText = timedText;
    }

    public String getCurrentContent() {
        return currentContent;
    }

    public void setCurrentContent(String currentContent) {
        this.currentContent = currentContent;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }
}
