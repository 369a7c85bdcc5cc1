/*
 * Keeps a persistent counter in shared preferences and stamps items with its values, so a larger
 * index means a later use.
 */
package com.synerex.cyrenex.controller;

import android.content.Context;

import com.bridalio.utils.CLog;
import com.synerex.cyrenex.utils.StringUtils;

public class History {
    public static final String SHARE_FILE = History.class.getName();
    public static final String HISTORY_INDEX = "history_index";

    private static History instant;
    String tag = History.class.getName();

    public static History getInstant() {
        if (instant == null) {
            instant = new History();
        }
        return instant;
    }

    /**
     * Reads the stored counter (0 when absent), adds one and commits synchronously, so the first
     * index handed out is 1.
     */
    public long getNewHistoryIndex(Context context) {
        long index = context.getSharedPreferences(History.SHARE_FILE, Context.MODE_PRIVATE).getLong(History.HISTORY_INDEX, 0);
        index++;
        context.getSharedPreferences(History.SHARE_FILE, Context.MODE_PRIVATE).edit().putLong(History.HISTORY_INDEX, index).commit();
        CLog.i(tag, "history_index=" + index);
        return index;
    }

    /**
     * Items are keyed by StringUtils.md5 of their path; reading back 0 means no index was ever
     * saved, since issued indexes start at 1.
     */
    public void saveHistoryIndexOfItem(Context context, String itemPath, long index) {
        context.getSharedPreferences(History.SHARE_FILE, Context.MODE_PRIVATE).edit().putLong(StringUtils.md5(itemPath), index).commit();
    }

    public long getHistoryIndexOfItem(Context context, String itemPath) {
        return context.getSharedPreferences(History.SHARE_FILE, Context.MODE_PRIVATE).getLong(StringUtils.md5(itemPath), 0);
    }
}
