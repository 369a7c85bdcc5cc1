/*
 * Describes one subtitle, either a search result filled from a server response or a local file
 * wrapped through setSubFile.
 */
package com.synerex.cyrenex.subtitle;

import com.synerex.cyrenex.utils.StringUtils;

import java.io.File;
import java.io.Serializable;

public class SubtitleItem implements Serializable {

    public String sLang = "Unknow";
    public String sTitle;
    public String sPosterUrl;
    public String sUrl;         // for search;
    public File sLocalFile;

    /**
     * Keeps the file and derives the display title from the last part of its path, so both fields
     * stay in step.
     */
    public void setSubFile(File subFile) {
        this.sLocalFile = subFile;
        sTitle = StringUtils.getLastBitFromUrl(subFile.getPath());
    }

    /**
     * Same result as the one-argument constructor, offered as a static factory.
     */
    public static SubtitleItem fromFile(File file) {
        SubtitleItem subtitleItem = new SubtitleItem();
        subtitleItem.setSubFile(file);
        return subtitleItem;
    }

    public SubtitleItem(File subFile) {
        setSubFile(subFile);
    }

    public SubtitleItem() {
    }
}
