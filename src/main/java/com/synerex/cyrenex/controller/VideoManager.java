/*
 * Keeps one process-wide list of VideoItem objects and the views derived from it. The list is
 * filled from a device media store query, from a JSON array cached in SharedPreferences, or
 * through setListVideo, addListVideo and addVideo. Reads then pick recent items, title matches,
 * per-folder groups with counts and thumbnails, and the next or previous item in a folder.
 * saveVideoInfoToCache writes the list back to the cache, and deleteVideo removes an item and
 * rewrites the cache. Several loops lock the singleton while they iterate the shared list.
 */
package com.synerex.cyrenex.controller;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.synerex.cyrenex.core.FolderItem;
import com.synerex.cyrenex.core.VideoItem;
import com.bridalio.utils.CLog;
import com.synerex.cyrenex.utils.FFmpegMediaMetadataRetrieverUtils;
import com.synerex.cyrenex.utils.Gson;
import com.synerex.cyrenex.utils.Sort;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class VideoManager {

    /**
     * Reports each item that fetchAllVideoInFolder loads, as soon as it is loaded and before the
     * folder walk ends.
     */
    public interface GettingOneVideoCallback {
        public void onDone(final VideoItem videoItem);
    }

    String tag = VideoManager.class.getSimpleName();
    /**
     * Entries are upper-case and are compared against upper-cased file names with endsWith, so
     * "clip.mp4" and "CLIP.MP4" both match ".MP4".
     */
    public static final String supportedVideoFomat[] = new String[]{".M4V", ".WMV", ".3GP", ".FLV", ".MOV", ".MPG", ".AVI",
            ".MKV", ".MP4", ".VOB"};

    /**
     * Name of the SharedPreferences file that holds the cached video list under the key below.
     */
    private String SHARED_FILE = VideoManager.class.getName();
    private String SHARED_VIDEOS_INFO = "videos_path";

    private static VideoManager instant;
    private ArrayList<VideoItem> listVideo;

    /**
     * Creates the single shared instance on the first call and returns that same instance
     * afterwards.
     */
    public static VideoManager getInstant() {
        if (instant == null) {
            instant = new VideoManager();
        }

        return instant;
    }

    /**
     * Returns the live list itself, not a copy, and it is null until something loads or adds
     * videos.
     */
    public ArrayList<VideoItem> getListVideo() {
        return listVideo;
    }

    /**
     * An item counts as recent only when its history index is above 0. The result is empty while
     * the list is null.
     */
    public ArrayList<VideoItem> getRecentVideo() {
        ArrayList<VideoItem> result = new ArrayList<>();
        if (listVideo != null) {
            synchronized (this) {
                for (VideoItem item : listVideo) {
                    if (item.getHistoryIndex() > 0) {
                        result.add(item);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Matches case-insensitively on a substring of the title, so "Clip" finds "my clip.mp4".
     */
    public ArrayList<VideoItem> getListVideoByName(String name) {
        ArrayList<VideoItem> _r = new ArrayList<>();
        if (listVideo != null) {
            synchronized (this) {
                for (VideoItem videoItem : listVideo) {
                    if (videoItem.getTitle().toLowerCase().contains(name.toLowerCase())) {
                        _r.add(videoItem);
                    }
                }
            }
        }
        return _r;
    }

    /**
     * A null or empty argument is ignored and the current contents stay as they are. Otherwise the
     * current contents are replaced.
     */
    public void setListVideo(ArrayList<VideoItem> listVideo) {
        if (listVideo != null && !listVideo.isEmpty()) {
            if (this.listVideo == null) {
                this.listVideo = new ArrayList<>();
            } else {
                this.listVideo.clear();
            }

            // addListVideo appends to this.listVideo, which the branch above guarantees is not
            // null.
            addListVideo(listVideo);
        }
    }

    public void addListVideo(ArrayList<VideoItem> listVideo) {
        if (listVideo != null && !listVideo.isEmpty()) {
            // Sorts the caller's list in place with mode 1 before appending. Unlike addVideo, no
            // duplicate check is made.
            Sort.getInstant().sortVideo(listVideo, 1);
            for (VideoItem videoItem : listVideo) {
                this.listVideo.add(videoItem);
            }
        }
    }

    /**
     * Each item is serialised by Gson to a JSON string and put into the array as a string element,
     * which is why the readers use getString. apply() writes asynchronously. A null list writes
     * nothing and leaves the earlier cache in place.
     */
    public void saveVideoInfoToCache(Context context) throws IOException {
        if (listVideo != null) {
            JSONArray _jsonArray = new JSONArray();

            for (VideoItem videoItem : listVideo) {
                _jsonArray.put(Gson.instant().toJson(videoItem, VideoItem.class));
            }

            context.getSharedPreferences(SHARED_FILE, Context.MODE_PRIVATE)
                    .edit()
                    .putString(SHARED_VIDEOS_INFO, _jsonArray.toString())
                    .apply();
        }
    }

    /**
     * Removal relies on VideoItem.equals. The whole cache is then rewritten, and an IOException is
     * only printed.
     */
    public void deleteVideo(Context context, VideoItem videoItem) {
        if (listVideo != null) {
            listVideo.remove(videoItem);
            try {
                saveVideoInfoToCache(context);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the stored cache, not the in-memory list. It parses items one by one and returns the
     * first whose URL matches ignoring case, or null if the cache is absent or nothing matches.
     */
    public VideoItem getVideoInfoFromCacheByUrl(Context context, String url) throws JSONException, IOException, ClassNotFoundException {
        String _sJsonArray = context.getSharedPreferences(SHARED_FILE, Context.MODE_PRIVATE)
                .getString(SHARED_VIDEOS_INFO, null);

        if (_sJsonArray != null) {
            JSONArray _jsonArray = new JSONArray(_sJsonArray);

            int _len = _jsonArray.length();
            VideoItem item;
            for (int i = 0; i < _len; i++) {
                item = Gson.instant().fromJson(_jsonArray.getString(i), VideoItem.class);
                if (item != null && item.getUrl().equalsIgnoreCase(url)) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Replaces the in-memory list only when a cache string exists. With no cache, the current list
     * is left untouched.
     */
    public void getVideoInfoFromCache(Context context) throws JSONException, IOException, ClassNotFoundException {
        String _sJsonArray = context.getSharedPreferences(SHARED_FILE, Context.MODE_PRIVATE)
                .getString(SHARED_VIDEOS_INFO, null);

        CLog.i(tag, "Video Cache:" + _sJsonArray);

        if (_sJsonArray != null) {
            if (listVideo != null) {
                listVideo.clear();
            } else {
                listVideo = new ArrayList<>();
            }

            JSONArray _jsonArray = new JSONArray(_sJsonArray);

            int _len = _jsonArray.length();
            VideoItem videoItem;
            for (int i = 0; i < _len; i++) {
                videoItem = Gson.instant().fromJson(_jsonArray.getString(i), VideoItem.class);
                // The history index is refreshed from History by URL rather than kept from the
                // cached JSON, and subtitles are looked up again for each item.
                videoItem.setHistoryIndex(History.getInstant().getHistoryIndexOfItem(context, videoItem.getUrl()));
                videoItem.findSubtitle();
                listVideo.add(videoItem);
            }

            // Sorted with the same mode 1 that addListVideo and changeVideo use.
            Sort.getInstant().sortVideo(listVideo, 1);
        }
    }

    /**
     * Only folders that already contain a known video are rescanned, because the folder set comes
     * from getAllOfVideoFolder. A single shared retriever serves every folder.
     */
    public ArrayList<VideoItem> getNewVideoInOldFolder(Context context) {
        ArrayList<VideoItem> result = new ArrayList<>();

        ArrayList<FolderItem> _listFolder = getAllOfVideoFolder(context);
        if (_listFolder != null && !_listFolder.isEmpty()) {
            FFmpegMediaMetadataRetriever mmr = FFmpegMediaMetadataRetrieverUtils.sharedInstant();
            for (FolderItem folderItem : _listFolder) {
                ArrayList<VideoItem> _listVideo = fetchNewVideoInFolder(context, folderItem.getPath(), mmr);
                if (_listVideo == null) {
                    continue;
                }
                result.addAll(_listVideo);
            }
        }

        return result;
    }

    /**
     * Empties the in-memory list first. It then rebuilds the list from media store rows with SIZE
     * > 0, newest modification first, and returns only the items loaded in this call.
     */
    public ArrayList<VideoItem> fetchAllVideoInDisk(final Context context) {
        // The returned retriever is not used here.
        FFmpegMediaMetadataRetrieverUtils.sharedInstant();

        if (listVideo != null) {
            synchronized (this) {
                listVideo.clear();
            }
        }

        ArrayList<VideoItem> _result = new ArrayList<>();
        final Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        final Cursor mCursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Video.VideoColumns.DISPLAY_NAME,
                        MediaStore.Video.VideoColumns.SIZE,
                        MediaStore.Video.VideoColumns.DURATION,
                        MediaStore.Video.VideoColumns.DATA,
                        MediaStore.Video.VideoColumns.WIDTH,
                        MediaStore.Video.VideoColumns.HEIGHT,
                }, MediaStore.Video.VideoColumns.SIZE + ">0", null,
                MediaStore.Video.VideoColumns.DATE_MODIFIED + " DESC");

        if (mCursor != null) {
            while (mCursor.moveToNext()) {
                final VideoItem videoItem = VideoItem.loadInfoFromFile(context, mCursor);

                if (videoItem != null) {
                    synchronized (this) {
                        // addVideo skips items already equal to one in the list, and a local
                        // "UPDATE_VIDEO" broadcast follows every loaded item so listeners can
                        // refresh as the scan progresses.
                        addVideo(videoItem);
                    }
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("UPDATE_VIDEO"));
                    _result.add(videoItem);
                }
            }
            mCursor.close();
        }

        return _result;
    }

    /**
     * Linear scan comparing File objects with File.equals, which compares path names, so the same
     * file reached through a different path string is not treated as contained.
     */
    private boolean containVideo(File videoFile) {
        boolean _r = false;
        if (listVideo != null) {
            for (VideoItem videoItem : listVideo) {
                if (videoFile.equals(videoItem.getPath())) {
                    _r = true;
                    break;
                }
            }
        }

        return _r;
    }

    /**
     * Looks at direct children only, without recursion. The filter drops hidden files, unsupported
     * extensions and files already in the list. listFiles returns null for a non-directory or an
     * I/O error, which yields an empty result.
     */
    private ArrayList<VideoItem> fetchNewVideoInFolder(Context context, File folder, FFmpegMediaMetadataRetriever mmr) {
        CLog.i(tag, "Discover folder: " + folder.getPath());
        ArrayList<VideoItem> result = new ArrayList<>();

        File[] listFile = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                boolean accepted = false;
                if (!pathname.isHidden()) {
                    for (String ext : supportedVideoFomat) {
                        if (pathname.getName().toUpperCase().endsWith(ext) && !containVideo(pathname)) {
                            accepted = true;
                            break;
                        }
                    }
                }

                return accepted;
            }
        });

        if (listFile != null) {
            VideoItem item;
            for (File file : listFile) {
                item = VideoItem.loadInfoFromFile(context, file, mmr);
                if (item != null) {
                    result.add(item);
                }
            }
        }

        return result;
    }

    /**
     * Walks the tree depth-first, recursing into every non-hidden subdirectory and skipping any
     * folder that holds a ".nomedia" file. Each loaded item is both collected and passed to the
     * callback, so callback must not be null once a video loads.
     */
    private ArrayList<VideoItem> fetchAllVideoInFolder(Context context, File targetDirector,
                                                       FFmpegMediaMetadataRetriever mmr, VideoManager.GettingOneVideoCallback callback) {
        CLog.i(tag, "Discover folder: " + targetDirector.getPath());
        ArrayList<VideoItem> result = new ArrayList<>();

        // Skip non-directories and folders marked as excluded from media scanning
        if (!targetDirector.isDirectory() || new File(targetDirector, ".nomedia").exists()) return result;

        File[] listFile = targetDirector.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                boolean accepted = false;
                if (!pathname.isHidden()) {
                    if (pathname.isDirectory()) {
                        accepted = true;
                    } else {
                        for (String ext : supportedVideoFomat) {
                            if (pathname.getName().toUpperCase().endsWith(ext)) {
                                accepted = true;
                                break;
                            }
                        }
                    }
                }

                return accepted;
            }
        });

        if (listFile != null) {
            VideoItem item;
            for (File file : listFile) {
                if (file.isDirectory()) {
                    result.addAll(fetchAllVideoInFolder(context, file, mmr, callback));
                } else {
                    item = VideoItem.loadInfoFromFile(context, file, mmr);
                    if (item != null) {
                        result.add(item);
                        callback.onDone(item);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Groups the list by parent folder, in order of first appearance. For /a/x.mp4, /a/y.mp4 and
     * /b/z.mp4 this gives /a with total 2 and /b with total 1.
     */
    public ArrayList<FolderItem> getAllOfVideoFolder(Context context) {
        ArrayList<FolderItem> _result = new ArrayList<>();
        ArrayList<String> _listFolderPath = new ArrayList<>();
        if (listVideo != null && !listVideo.isEmpty()) {
            synchronized (this) {
                FolderItem _folderItem, _f;
                for (VideoItem _videoItem : listVideo) {
                    // Membership is checked on the parent path string, while the matching
                    // FolderItem below is found by File equality with its path.
                    if (_listFolderPath.contains(_videoItem.getPath().getParent())) {
                        for (int i = 0, _length = _result.size(); i < _length; i++) {
                            _folderItem = _result.get(i);
                            if (_folderItem.getPath().equals(_videoItem.getPath().getParentFile())) {
                                _folderItem.setTotalVideo(_folderItem.getTotalVideo() + 1);
                                // A folder takes the first non-null thumbnail among its videos, so
                                // a later video fills in a thumbnail the first one lacked.
                                if (_folderItem.getThumbPath() == null && _videoItem.getThumbPath() != null) {
                                    _folderItem.setThumbPath(_videoItem.getThumbPath());
                                }
                            }
                        }
                    } else {
                        _listFolderPath.add(_videoItem.getPath().getParent());

                        _f = FolderItem.fromFile(context, _videoItem.getPath().getParentFile());
                        _f.setThumbPath(_videoItem.getThumbPath());
                        _f.setTotalVideo(1);
                        _result.add(_f);
                    }
                }
            }
        }

        return _result;
    }

    /**
     * Builds the folder's list from the in-memory list, sorts it with mode 1, and steps one item.
     * It returns null when the folder has fewer than two items or the current item is not found by
     * equals.
     */
    public VideoItem changeVideo(Context context, VideoItem videoItem, boolean bNext) {
        VideoItem next = null;
        ArrayList<VideoItem> list = getVideosInFolder(FolderItem.fromFile(context, videoItem.getPath().getParentFile()));
        if (list != null && list.size() > 1) {
            Sort.getInstant().sortVideo(list, 1);
            int index = list.indexOf(videoItem);
            if (index >= 0) {
                if (bNext) {
                    index++;
                } else {
                    index--;
                }

                // Wrap around at either end of the folder
                if (index >= list.size()) {
                    index = 0;
                } else if (index < 0) {
                    index = list.size() - 1;
                }

                if (index >= 0) {
                    next = list.get(index);
                }
            }
        }

        return next;
    }

    /**
     * Creates the list on first use and skips an item equal to one already present.
     */
    public void addVideo(VideoItem videoItem) {
        if (listVideo == null) {
            listVideo = new ArrayList<>();
        }
        if (!listVideo.contains(videoItem)) {
            listVideo.add(videoItem);
        }
    }

    /**
     * Only direct children match, because the item's parent File is compared with the folder path.
     * Videos in subfolders are not included.
     */
    public ArrayList<VideoItem> getVideosInFolder(FolderItem folderItem) {
        ArrayList<VideoItem> _result = new ArrayList<>();

        if (listVideo != null) {
            for (VideoItem item : listVideo) {
                if (item.getPath().getParentFile().equals(folderItem.getPath())) {
                    _result.add(item);
                }
            }
        }

        return _result;
    }

    /**
     * Exact string comparison with each item's path; returns the first match, or null.
     */
    public VideoItem getVideoItem(String videoPath) {
        if (listVideo != null) {
            for (VideoItem item : listVideo) {
                if (videoPath.equals(item.getPath().getPath())) {
                    return item;
                }
            }
        }

        return null;
    }
}
