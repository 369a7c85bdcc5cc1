/*
 * Describes one folder on disk for a folder list, keyed by its File path, with a video count, one
 * or more thumbnail paths and a playback-history index. fromFile is the factory that fills the
 * history index by asking the History singleton about the folder's path; the plain constructor
 * leaves that index at 0. Two items count as equal when their path strings match exactly.
 */
package com.synerex.cyrenex.core;

import android.content.Context;

import com.synerex.cyrenex.controller.History;
import com.bridalio.utils.CLog;
import com.synerex.cyrenex.utils.StringUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("serial")
public class FolderItem implements Serializable {
    private File path;
    private int totalVideo;
    private long historyIndex;
    private String thumbPath;
    private ArrayList<String> listThumbPath;
    String tag = FolderItem.class.getSimpleName();

    public FolderItem(File path) {
        this.path = path;
    }

    public File getPath() {
        return path;
    }

    public void setPath(File path) {
        this.path = path;
    }

    public int getTotalVideo() {
        return totalVideo;
    }

    public void setTotalVideo(int totalVideo) {
        this.totalVideo = totalVideo;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof FolderItem) {
            // Compares raw path strings, not canonical files, so "/a/b" and "/a/b/" are different
            // folders here; a null path on either side throws NullPointerException.
            return ((FolderItem) o).getPath().getPath().equals(getPath().getPath());
        }

        return false;
    }

    public long getHistoryIndex() {
        return historyIndex;
    }

    public void setHistoryIndex(long historyIndex) {
        this.historyIndex = historyIndex;
    }

    public static FolderItem fromFile(Context context, File file) {
        FolderItem _item = new FolderItem(file);

        _item.setHistoryIndex(History.getInstant().getHistoryIndexOfItem(context, file.getPath()));
        return _item;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getFolderName() {
        // Takes the last segment of the path as the name; a null result falls back to an empty
        // name plus an error log rather than returning null.
        String _name = StringUtils.getLastBitFromUrl(getPath().getPath());
        if (_name == null) {
            _name = "";
            CLog.e(tag, "Failed to get name of folder: " + getPath().getPath());
        }
        return _name;
    }

    public ArrayList<String> getListThumbPath() {
        return listThumbPath;
    }

    public void setListThumbPath(ArrayList<String> listThumbPath) {
        this.listThumbPath = listThumbPath;
    }
}
