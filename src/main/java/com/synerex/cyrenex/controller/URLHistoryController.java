/*
 * Keeps the most recent URLs opened, newest first and at most MAX_ITEMS, in memory and in shared
 * preferences as a JSON array of Gson-encoded strings. loadCache restores the list; before it or
 * addItem runs, getItems returns null. Every change rewrites the whole stored list through save.
 */
package com.synerex.cyrenex.controller;

import android.content.Context;

import com.synerex.cyrenex.utils.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class URLHistoryController {

    public static final int MAX_ITEMS = 20;
    private static URLHistoryController instant;

    private List<URLItem> listItems;
    String tag = URLHistoryController.class.getName();
    private String SHARE_FILE = URLHistoryController.class.getName();
    private String SHARE_EXTERNAL_LIST = "external list";

    public static URLHistoryController sharedInstant() {
        if (instant == null) {
            instant = new URLHistoryController();
        }
        return instant;
    }


    /**
     * Updates the title of each entry with that URL, ignoring case, and saves regardless.
     */
    public void setTitle(Context context, String title, String url) {
        if (listItems != null && listItems.size() > 0 && title != null && url != null) {
            for (URLItem item : listItems) {
                if (item.url.equalsIgnoreCase(url)) {
                    item.title = title;
                }
            }
        }
        save(context);
    }

    public void addItem(Context context, URLItem item) {
        if (listItems == null) {
            listItems = new ArrayList<>();
        }
        // A repeated URL is not moved to the front; it stays where it is and nothing is saved.
        if (!listItems.contains(item)) {
            listItems.add(0, item);
            // Trims the oldest entries from the tail: with 20 stored, adding one gives 21 and
            // subList(20, 21) is cleared, leaving 20.
            if (listItems.size() > MAX_ITEMS) {
                listItems.subList(MAX_ITEMS, listItems.size()).clear();
            }
            save(context);
        }
    }

    public void removeItem(Context context, URLItem item) {
        if (listItems != null) {
            listItems.remove(item);
            save(context);
        }
    }

    public void save(Context context) {
        // An empty list deletes the stored key; apply writes in the background.
        if (listItems != null && listItems.size() > 0) {
            JSONArray _jsonArray = new JSONArray();
            for (URLItem item : listItems) {
                _jsonArray.put(Gson.instant().toJson(item, URLItem.class));
            }
            context.getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE)
                    .edit()
                    .putString(SHARE_EXTERNAL_LIST, _jsonArray.toString()).apply();
        } else {
            context.getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE)
                    .edit()
                    .remove(SHARE_EXTERNAL_LIST).apply();
        }
    }

    public void loadCache(Context context) throws JSONException {
        String _sCache = context.getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE).getString(SHARE_EXTERNAL_LIST, null);
        // A missing cache leaves the list untouched; a malformed one throws JSONException with the
        // list already cleared.
        if (_sCache != null) {
            if (listItems == null) {
                listItems = new ArrayList<>();
            } else {
                listItems.clear();
            }
            JSONArray _jsonArray = new JSONArray(_sCache);
            for (int i = 0; i < _jsonArray.length(); i++) {
                listItems.add(Gson.instant().fromJson(_jsonArray.getString(i), URLItem.class));
            }
        }
    }

    public List<URLItem> getItems() {
        return listItems;
    }

    /**
     * URL entry shared by the history and favourite lists, stored through Gson by its public
     * fields.
     */
    public static class URLItem {
        public String title;
        public String url;

        public URLItem(String title, String url) {
            this.title = title;
            this.url = url;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof URLItem) {
                if (url != null) {
                    return url.equalsIgnoreCase(((URLItem)obj).url);
                }
            }
            return false;
        }
    }
}
