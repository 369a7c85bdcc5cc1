/*
 * Holds an in-memory list of favourite URLs, newest first, and mirrors it into shared preferences
 * as a JSON array of Gson-encoded strings. loadCache fills the list from storage; until it or
 * addItem runs, the list is null and getItems returns null. Each change writes the whole list back
 * with save, and items match by URL ignoring case through URLItem.equals.
 */
package com.synerex.cyrenex.controller;

import android.content.Context;

import com.synerex.cyrenex.controller.URLHistoryController.URLItem;
import com.synerex.cyrenex.utils.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class URLFavouriteController {

    private static URLFavouriteController instant;

    private List<URLItem> listItems;
    String tag = URLFavouriteController.class.getName();
    private String SHARE_FILE = URLFavouriteController.class.getName();
    private String SHARE_EXTERNAL_LIST = "favourite list";

    public static URLFavouriteController sharedInstant() {
        if (instant == null) {
            instant = new URLFavouriteController();
        }
        return instant;
    }


    /**
     * Renames every item whose URL matches, then saves even if nothing changed.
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

    public boolean exist(String url) {
        boolean ret = false;
        if (listItems != null && listItems.size() > 0 && url != null) {
            for (URLItem item : listItems) {
                if (url.equalsIgnoreCase(item.url)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * contains calls the new item's equals, so a URL already present in any letter case is not
     * added again; an item with a null url never matches.
     */
    public void addItem(Context context, URLItem item) {
        if (listItems == null) {
            listItems = new ArrayList<>();
        }
        if (!listItems.contains(item)) {
            listItems.add(0, item);
            save(context);
        }
    }

    public void removeItem(Context context, URLItem item) {
        if (listItems != null) {
            // Removes the first entry whose URL equals the item's, ignoring case.
            listItems.remove(item);
            save(context);
        }
    }

    public void save(Context context) {
        // An empty list removes the stored key instead of writing an empty array; apply writes in
        // the background.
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
        // With nothing stored the current list is left as it is; a malformed cache throws
        // JSONException after the list has been cleared.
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
}
