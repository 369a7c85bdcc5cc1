/*
 * Lists the file extensions accepted as subtitle files.
 */
package com.synerex.cyrenex.subtitle;

public class SubtitleFormat {

    public final static String supported[] = {".srt"};
}
