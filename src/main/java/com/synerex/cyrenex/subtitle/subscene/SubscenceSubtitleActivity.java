/*
 * Searches a server for subtitles matching a movie and installs the one the user picks. onCreate
 * reads the video path and a MovieItem from the intent, then loadSubtitleTask sends an Action=1
 * query and fills the list. Tapping a row calls downloadSubtitleTask, which asks for a download
 * link with Action=2, fetches a zip, unpacks it and moves the first matching subtitle file into a
 * cache folder named after the video. The chosen item is then attached to the video, the video
 * cache is saved and a dialog offers to play or show properties. Each of the two task fields holds
 * at most one task: a new one cancels the old, and onDestroy cancels both.
 */
package com.synerex.cyrenex.subtitle.subscene;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synerex.cyrenex.activity.BaseActivity;
import com.synerex.cyrenex.controller.ActivityController;
import com.synerex.cyrenex.controller.AppFolder;
import com.synerex.cyrenex.controller.VideoManager;
import com.synerex.cyrenex.controller.VideoMenuManager;
import com.synerex.cyrenex.core.DefaultSetting;
import com.synerex.cyrenex.core.KeyShared;
import com.synerex.cyrenex.core.ServerPath;
import com.synerex.cyrenex.core.VideoItem;
import com.synerex.cyrenex.subtitle.MovieItem;
import com.synerex.cyrenex.subtitle.SubtitleFormat;
import com.synerex.cyrenex.subtitle.SubtitleItem;
import com.synerex.cyrenex.utils.AsyncTask;
import com.bridalio.utils.CLog;
import com.bridalio.utils.ConnectionManager;
import com.synerex.cyrenex.utils.FileDownloader;
import com.synerex.cyrenex.utils.FileUtils;
import com.synerex.cyrenex.utils.ImageUtil;
import com.synerex.cyrenex.utils.SdcardUtils;
import com.synerex.cyrenex.utils.SnackBarUtils;
import com.synerex.cyrenex.utils.StringUtils;
import com.synerex.cyrenex.utils.Toast;
import com.synerex.cyrenex.utils.Utils;
import com.mxnplayer.android.R;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscenceSubtitleActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Tag used for log output.
     */
    String tag = SubscenceSubtitleActivity.class.getSimpleName();

    AsyncTask taskLoadSubtitle;
    AsyncTask taskDownloadSub;

    VideoItem videoItem;
    MovieItem movieItem;
    AdapterMedia adapterSubtitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscene_subtitle);
        // The video is looked up by the path passed in the intent, and the movie comes as a
        // serialized extra.
        videoItem = VideoManager.getInstant().getVideoItem(getIntent().getStringExtra("VideoPath"));
        movieItem = (MovieItem) getIntent().getSerializableExtra("MovieItem");
        // Both extras are required; without either the screen closes with a toast before any views
        // are set up.
        if (videoItem == null || movieItem == null) {
            finish();
            Toast.show(getApplicationContext(), "Could not get the subtitle", 0);
            return;
        }

        initNavigationAndToolbar();
        initUI();
    }

    private void initUI() {
        // The adapter starts with a null list, which getCount reports as zero, so the empty view
        // shows "Loading..." until results arrive. The resource id is unused because getView
        // inflates its own row layout.
        adapterSubtitle = new AdapterMedia(this, -1, null);
        ((ListView) findViewById(R.id.lv_subtitle)).setEmptyView(findViewById(R.id.tv_empty));
        ((ListView) findViewById(R.id.lv_subtitle)).setAdapter(adapterSubtitle);
        ((ListView) findViewById(R.id.lv_subtitle)).setOnItemClickListener(this);
        getSupportActionBar().setTitle(videoItem.getTitle());
        loadSubtitleTask();
    }

    private void initNavigationAndToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Enabling Back navigation on Action Bar icon
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void loadSubtitleTask() {
        setEmptyText("Loading...");

        // Cancels any earlier search so only the newest one reports into the list.
        if (taskLoadSubtitle != null) {
            taskLoadSubtitle.cancel(true);
        }
        taskLoadSubtitle = new AsyncTask(this);
        taskLoadSubtitle.setRunImmediately(true);
        // The listener handles each kind of value executeTask below can return: null, a reason
        // string, or a list of items.
        taskLoadSubtitle.setOnCompleteTaskListener(new AsyncTask.setOnCompeteTask() {

            @Override
            public void onComplete(int command, Activity controller, Object result) {
                // Sets the default empty text first, so an empty result list still shows "No
                // Subtitle".
                setEmptyText("No Subtitle");
                if (result == null)
                    result = "Connection Error";
                if (result instanceof String) {
                    setEmptyText((String) result);
                } else {
                    // The cast holds because executeTask builds its list as an ArrayList.
                    ArrayList<SubtitleItem> _item = (ArrayList<SubtitleItem>) result;
                    adapterSubtitle.setItems(_item);
                    adapterSubtitle.notifyDataSetChanged();
                    // The poster comes from the first result only.
                    if (_item.size() > 0) {
                        ImageView ivPoster= (ImageView) findViewById(R.id.iv_poster);
                        ImageUtil.getInstant().loadImage(_item.get(0).sPosterUrl, ivPoster, 1);

                    }
                }
            }
        });
        // Copied into a final local so the anonymous task can read it.
        final String _sMediaUrl = movieItem.sUrl;
        taskLoadSubtitle.start(null, new AsyncTask.ITask() {

            @Override
            public Object executeTask(Object param) {
                String _sQuery = _sMediaUrl;
                try {
                    // If encoding fails, the raw URL is sent as the query.
                    _sQuery = URLEncoder.encode(_sQuery, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The preferred language is read on each search and lowercased before it goes into
                // the query.
                String _sLang = PreferenceManager.getDefaultSharedPreferences(SubscenceSubtitleActivity.this.getApplicationContext()).
                        getString(KeyShared.kSubtitleLanguage, DefaultSetting.subLanguage).toLowerCase();
                Object _oResult = ConnectionManager
                        .connectToServer(ServerPath.SEARCH_SUBTITLE + "?Action=1&Query=" + _sQuery + "&Language=" + _sLang, -1, -1);
                // A non-string response, like a JSON error, falls through to null, which the
                // listener shows as "Connection Error".
                if (_oResult instanceof String) {
                    JSONObject _json;
                    try {
                        _json = new JSONObject((String) _oResult);
                        // Result 1 means success; any other value returns the server's Reason text
                        // for the empty view.
                        if (_json.getInt("Result") == 1) {
                            // Subtitles is read with getString and then parsed, so it may be a
                            // JSON array or a string that holds one.
                            JSONArray _jsonData = new JSONArray(_json.getString("Subtitles"));
                            int _iLength = _jsonData.length();
                            List<SubtitleItem> list = new ArrayList<SubtitleItem>();
                            // Each entry needs lang, title, url and poster; one missing key
                            // throws, which drops the whole list and shows "Connection Error".
                            for (int i = 0; i < _iLength; i++) {
                                JSONObject _j = _jsonData.getJSONObject(i);
                                SubtitleItem _item = new SubtitleItem();
                                _item.sLang = _j.getString("lang");
                                _item.sTitle = _j.getString("title");
                                _item.sUrl = _j.getString("url");
                                _item.sPosterUrl = _j.getString("poster");
                                list.add(_item);
                            }
                            return list;
                        } else
                            return _json.getString("Reason");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        });
    }

    /**
     * Changes only the empty view's text; it is visible only while the list is empty.
     */
    private void setEmptyText(String sText) {
        ((TextView) findViewById(R.id.tv_empty)).setText(sText);
    }

    /**
     * Cancelling both tasks here keeps their listeners from reaching views after the activity is
     * gone.
     */
    @Override
    protected void onDestroy() {
        if (taskLoadSubtitle != null) {
            taskLoadSubtitle.cancel(true);
            taskLoadSubtitle = null;
        }
        if (taskDownloadSub != null) {
            taskDownloadSub.cancel(true);
            taskDownloadSub = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Starts a download for the tapped row; a second tap cancels the first download.
        downloadSubtitleTask(adapterSubtitle.getItem(position));
    }

    /**
     * Both buttons set result code 1 before moving on and closing this screen.
     */
    private void showSubtitleDownloadComplteDialog(File file) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Path\n" + file.getPath());
        builder.setTitle("Download Compete");
        builder.setPositiveButton("Play Video", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                setResult(1);
                ActivityController.getInstant().playVideo(SubscenceSubtitleActivity.this, videoItem);
                finish();
            }
        });

        builder.setNegativeButton("Show Properties", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                setResult(1);
                VideoMenuManager.getInstant().openInfo(SubscenceSubtitleActivity.this, videoItem);
                finish();
            }
        });

        builder.create().show();
    }

    /**
     * On success the listener gets the installed File; on any failure it gets a message string,
     * shown in a snackbar.
     */
    private void downloadSubtitleTask(final SubtitleItem item) {
        if (taskDownloadSub != null) {
            taskDownloadSub.cancel(true);
        }
        taskDownloadSub = new AsyncTask(this);
        taskDownloadSub.setRunImmediately(true);
        // Shows a spinner with "Downloading..." while the task runs.
        taskDownloadSub.configProcessDialog(ProgressDialog.STYLE_SPINNER, false, true, false, "Downloading...");

        taskDownloadSub.setOnCompleteTaskListener(new AsyncTask.setOnCompeteTask() {

            @Override
            public void onComplete(int command, Activity controller, Object result) {
                if (result instanceof File) {
                    File localPath = (File) result;
                    // The item now points at the local file and is attached to the video. A failed
                    // cache save is only logged, and the dialog still appears.
                    item.sLocalFile = localPath;
                    videoItem.setSubtitleItem(item);
                    try {
                        VideoManager.getInstant().saveVideoInfoToCache(getApplicationContext());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    showSubtitleDownloadComplteDialog((File) result);
                } else if (result instanceof String)
                    SnackBarUtils.show(SubscenceSubtitleActivity.this, (String) result);
            }
        });

        taskDownloadSub.start(null, new AsyncTask.ITask() {
            @Override
            public Object executeTask(Object param) {
                // Paths all hang off the video title: a title of Movie gives Movie.zip for the
                // download, Movie/subtitle_temp/ for unpacking and Movie/ for the final file.
                String _sLocalPath = AppFolder.PATH_SUBTITLE_CACHE + videoItem.getTitle() + ".zip";
                String _sQuery = item.sUrl;
                try {
                    // Only the query is encoded; item.sUrl stays raw for a retry and for the cache.
                    _sQuery = URLEncoder.encode(_sQuery, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Action=2 asks the server for a download link for the chosen subtitle URL.
                String _sServer = ServerPath.SEARCH_SUBTITLE + "?Action=2&Query=" + _sQuery;

                Object _oResult = ConnectionManager.connectToServer(_sServer, -1, -1);
                if (_oResult instanceof String) {
                    JSONObject _json;
                    try {
                        _json = new JSONObject((String) _oResult);
                        if (_json.getInt("Result") == 1) {
                            if (FileDownloader.downloadFile(_json.getString("Link"), _sLocalPath, null)) {
                                String _sUnzipFolder = AppFolder.PATH_SUBTITLE_CACHE + videoItem.getTitle() + "/subtitle_temp/";
                                String _sCacheFolder = AppFolder.PATH_SUBTITLE_CACHE + videoItem.getTitle() + "/";
                                File _fUpzipFolder = new File(_sUnzipFolder);
                                // Clearing and recreating the temp folder keeps files left by an
                                // earlier download from being picked.
                                SdcardUtils.removeFolder(_fUpzipFolder);
                                _fUpzipFolder.mkdirs();

                                if (Utils.unpackZip(_sUnzipFolder, _sLocalPath)) {
                                    // The zip is deleted only after a successful unpack; on
                                    // failure it stays at its path.
                                    new File(_sLocalPath).delete();
                                    // listFiles does not recurse, so only files at the top level
                                    // of the unpacked folder count. Directories and hidden files
                                    // are skipped, and extensions match without regard to case, so
                                    // a.SRT passes.
                                    File[] _arraySRT = _fUpzipFolder.listFiles(new FileFilter() {
                                        @Override
                                        public boolean accept(File pathname) {
                                            if (pathname.isDirectory() || pathname.isHidden()) {
                                                return false;
                                            }

                                            for (String _extension : SubtitleFormat.supported) {
                                                if (pathname.getPath().toLowerCase().endsWith(_extension)) {
                                                    return true;
                                                }
                                            }

                                            return false;
                                        }
                                    });
                                    // An archive with no matching file falls through to "Unknown
                                    // Error".
                                    if (_arraySRT != null && _arraySRT.length > 0) {
                                        // Only the first match is used, renamed to the item's
                                        // title with the matched file's extension.
                                        File file = new File(_sCacheFolder, item.sTitle + "." + StringUtils.extension(_arraySRT[0].getPath()));
                                        // The title comes from the server, so a title holding path
                                        // segments such as ".." could resolve outside the cache
                                        // folder; such a name is refused.
                                        if (!isInsideFolder(new File(_sCacheFolder), file))
                                            return "Download Failed";
                                        CLog.i(tag, "Move " + _arraySRT[0].getName() + " to " + file.getPath());
                                        FileUtils.moveFile(_arraySRT[0], file);
                                        // The file is returned only if it exists after the move.
                                        if (file.exists())
                                            return file;
                                        return "Download Failed";
                                    }

                                } else {
                                    return "Unzip Failed";
                                }
                            } else
                                return "Download Failed";
                        } else
                            return _json.getString("Reason");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reached when the response is not a string, the JSON cannot be read, or the
                // archive had no subtitle file.
                return "Unknown Error";
            }
        });
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. A trailing separator is
     * added so a sibling does not pass: with folder /cache/Movie, the file /cache/Movie2/a.srt is
     * checked against "/cache/Movie/" and fails. An IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Keeps its own list and overrides getCount and getItem, so the ArrayAdapter's own storage is
     * never used. setItems only swaps the reference; the caller must call notifyDataSetChanged
     * afterward.
     */
    private class AdapterMedia extends ArrayAdapter<SubtitleItem> {
        Context context;
        List<SubtitleItem> listSubtitle;

        public AdapterMedia(Context context, int resource, List<SubtitleItem> objects) {
            super(context, resource, objects);
            this.context = context;
            this.listSubtitle = objects;
        }

        public void setItems(List<SubtitleItem> items) {
            this.listSubtitle = items;
        }

        @Override
        public int getCount() {
            return listSubtitle != null ? listSubtitle.size() : 0;
        }

        @Override
        public SubtitleItem getItem(int position) {
            return listSubtitle.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = View.inflate(context, R.layout.row_subtitle_item, null);

            ((TextView) convertView.findViewById(R.id.tv_title)).setText(listSubtitle.get(position).sTitle);
            ((TextView) convertView.findViewById(R.id.tv_lang)).setText(listSubtitle.get(position).sLang);
            ImageUtil.getInstant().loadImage(listSubtitle.get(position).sPosterUrl,
                    (ImageView) convertView.findViewById(R.id.iv_poster), 1);
            return convertView;
        }
    }
}
