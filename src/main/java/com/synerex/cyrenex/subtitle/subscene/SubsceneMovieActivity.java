/*
 * Searches a subtitle server for movie entries that match a video's title, lists them, and opens a
 * subtitle screen for the tapped entry. onCreate looks up the video from the "VideoPath" extra and
 * stores its title as the intent's "Query" extra, then starts a smart-find search. Later searches,
 * from the search dialog or an editor action, overwrite "Query" and run without smart find. The
 * "Query" extra is the state these paths share: the background task reads it when it runs. A
 * separate dialog stores the chosen subtitle language in default preferences.
 */
package com.synerex.cyrenex.subtitle.subscene;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.synerex.cyrenex.activity.BaseActivity;
import com.synerex.cyrenex.controller.VideoManager;
import com.synerex.cyrenex.core.DefaultSetting;
import com.synerex.cyrenex.core.KeyShared;
import com.synerex.cyrenex.core.RequestCode;
import com.synerex.cyrenex.core.ServerPath;
import com.synerex.cyrenex.core.VideoItem;
import com.synerex.cyrenex.subtitle.Language;
import com.synerex.cyrenex.subtitle.MovieItem;
import com.synerex.cyrenex.utils.AsyncTask;
import com.bridalio.utils.CLog;
import com.bridalio.utils.ConnectionManager;
import com.synerex.cyrenex.utils.Toast;
import com.mxnplayer.android.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubsceneMovieActivity extends BaseActivity implements View.OnClickListener, ListView.OnItemClickListener, TextView.OnEditorActionListener, DialogInterface.OnDismissListener {
    /**
     * Log tag used by the background search to log the server's rewritten query.
     */
    String          tag = SubsceneMovieActivity.class.getSimpleName();
    /**
     * The search currently running, if any; kept so that a new search or onDestroy can cancel it.
     */
    AsyncTask       taskLoadMedia;
    AdapterMedia    adapterMedia;
    VideoItem videoItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subscene_movie);
        // A missing VideoItem ends the screen at once; the return matters because initUI and the
        // toolbar title both read videoItem.
        videoItem = VideoManager.getInstant().getVideoItem(getIntent().getStringExtra("VideoPath"));

        if(videoItem == null) {
            finish();
            Toast.show(getApplicationContext(), "Could not get the subtitle", 0);
            return;
        }
        // "Query" must be set before initUI, because the first search reads it from the intent
        // rather than taking it as an argument.
        getIntent().putExtra("Query", videoItem.getTitle());
        // The toolbar has to be installed first, since initUI calls
        // getSupportActionBar().setTitle.
        initNavigationAndToolbar();
        initUI();
    }

    private void initUI() {
        // The adapter starts with a null list, which getCount treats as zero rows, so the empty
        // view shows. The resource id is never used because getView inflates its own row layout.
        adapterMedia = new AdapterMedia(this, -1, null);
        ((ListView)findViewById(R.id.lv_media)).setEmptyView(findViewById(R.id.tv_empty));
        ((ListView)findViewById(R.id.lv_media)).setAdapter(adapterMedia);
        ((ListView)findViewById(R.id.lv_media)).setOnItemClickListener(this);

        // Only this first, title-based search asks the server for smart find; every user-typed
        // search passes false.
        loadMediaTask(true);
        getSupportActionBar().setTitle(videoItem.getTitle());
    }

    private void initNavigationAndToolbar() {
        Toolbar _toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(_toolbar);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        _toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search_sub:
                showSearchSubDialog();
                break;
            case R.id.menu_change_sub_language:
                chooseSubLanguage();
                break;
            default:
                break;
        }
        // Every item id is reported as handled, including ids that match no case.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_sub, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs one search in the background: it builds the URL from the "Query" extra, adds
     * "&SmartFind=1" when smartFinder is true, parses the JSON reply into MovieItems and hands the
     * outcome to onComplete on the listener.
     */
    private void loadMediaTask(final boolean smartFinder) {
        setEmptyText("Loading...");
        // Cancels any earlier search before the field is replaced, so only the newest task stays
        // reachable.
        if(taskLoadMedia != null) {
            taskLoadMedia.cancel(true);
        }

        taskLoadMedia = new com.synerex.cyrenex.utils.AsyncTask(this);
        taskLoadMedia.setRunImmediately(true);

        taskLoadMedia.setOnCompleteTaskListener(new AsyncTask.setOnCompeteTask() {
            @Override
            public void onComplete(int _nTaskId, Activity _activity, Object _oReturnObject) {
                setEmptyText("Click the search button at the top to find subtitles");
                // The task hands back a list on success, the server's "Reason" string when Result
                // is not 1, and null on a connection or JSON failure. Only a list replaces the
                // rows; otherwise the adapter keeps what it had, which is nothing after a new
                // search has cleared it, and the reason or failure is shown in the empty view.
                if (_oReturnObject == null)
                    _oReturnObject = "Connection Error";
                if (_oReturnObject instanceof String) {
                    setEmptyText((String) _oReturnObject);
                } else {
                    List<MovieItem> items = (List<MovieItem>)_oReturnObject;
                    adapterMedia.setItems(items);
                    adapterMedia.notifyDataSetChanged();
                }
            }
        });

        taskLoadMedia.start(null, new AsyncTask.ITask() {
            @Override
            public Object executeTask(Object _oData) {
                List<MovieItem> items = null;
                // The query is read when the task runs, not when it is scheduled, so a later
                // putExtra before execution would change it.
                String _sQuery = getIntent().getStringExtra("Query");
                try {
                    // Form-encodes the query; for example "The Matrix" becomes "The+Matrix",
                    // giving SEARCH_SUBTITLE + "?Action=0&Query=The+Matrix&SmartFind=1". If
                    // encoding throws, the raw text is sent.
                    _sQuery = URLEncoder.encode(_sQuery, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String _sPath = ServerPath.SEARCH_SUBTITLE + "?Action=0&Query=" + _sQuery;
                if(smartFinder)
                    _sPath += "&SmartFind=1";
                Object _oResult = ConnectionManager.connectToServer(_sPath, 120, 120);
                // Only a String result is parsed as a response body; any other result falls
                // through to the null return.
                if (_oResult instanceof String) {
                    try {
                        // Expected reply: an int "Result", and on success a "Query" string plus a
                        // "Media" array whose elements each carry "media_type", "name" and "url".
                        // Any missing key throws JSONException, which discards the whole list and
                        // yields null.
                        JSONObject _json = new JSONObject((String)_oResult);
                        int _nResult = _json.getInt("Result");
                        if(_nResult == 1) {

                            // getString throws when "Query" is absent, so even this log line can
                            // fail an otherwise valid reply.
                            CLog.i(tag, "Smart Search:" + _json.getString("Query"));

                            JSONArray _jsonData = new JSONArray(_json.getString("Media"));
                            int _iLength = _jsonData.length();
                            items = new ArrayList<MovieItem>();
                            for(int i = 0; i < _iLength; i++) {
                                JSONObject _j = _jsonData.getJSONObject(i);
                                MovieItem _item = new MovieItem();
                                _item.sMediaType = _j.getString("media_type");
                                _item.sName      = _j.getString("name");
                                _item.sUrl      = _j.getString("url");

                                items.add(_item);
                            }
                            return items;
                        } else {
                            // Any Result other than 1 returns the server's "Reason" text, which
                            // onComplete shows in the empty view.
                            return _json.getString("Reason");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                return null;
            }
        });
    }

    private void setEmptyText(String _sText) {
        ((TextView)findViewById(R.id.tv_empty)).setText(_sText);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending search and drops the reference so the finished screen is not
        // updated.
        if(taskLoadMedia != null) {
            taskLoadMedia.cancel(true);
            taskLoadMedia = null;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean _bAction = false;
        // Six IME action ids start a search; the method still returns false whether or not a
        // search was started.
        if(actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_SEND
                || actionId == EditorInfo.IME_ACTION_GO
                || actionId == EditorInfo.IME_ACTION_NEXT
                || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
            String _sQuery = v.getText().toString();
            if(_sQuery.length() > 0) {
                // Old rows are cleared before the new search starts, so the empty view shows
                // "Loading..." in their place.
                adapterMedia.setItems(null);
                adapterMedia.notifyDataSetChanged();

                getIntent().putExtra("Query",_sQuery);
                loadMediaTask(false);
            }

        }
        return _bAction;
    }

    /**
     * Same steps as the editor handler: clear the list, store the new query, then search without
     * smart find.
     */
    private void searchMedia(String _sQuery) {
        adapterMedia.setItems(null);
        adapterMedia.notifyDataSetChanged();

        getIntent().putExtra("Query", _sQuery);
        loadMediaTask(false);
    }
    public void showSearchSubDialog() {
        // The query box is prefilled with the current "Query" and the cursor is placed at its end.
        final View _vLayout = View.inflate(this, R.layout.dialog_search_subtitle, null);
        ((EditText) _vLayout.findViewById(R.id.et_sub_search)).setText(getIntent().getStringExtra("Query"));
        ((EditText) _vLayout.findViewById(R.id.et_sub_search)).setSelection(getIntent().getStringExtra("Query").length());

        Spinner _spinnerLanguage = (Spinner) _vLayout.findViewById(R.id.s_language);
        // Language names come from the keys of the map. The TreeSet sorts them, and "All" is put
        // at index 0; for example {"French","English"} becomes ["All","English","French"].
        final HashMap<String, String> items = Language.getContryCode(this);
        final ArrayList<String> keys = new ArrayList<String>(new TreeSet<String>(items.keySet()));
        keys.add(0, "All");
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, keys);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        _spinnerLanguage.setAdapter(adapter);
        _spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each spinner selection is written to preferences right away, not when the
                // dialog's Find button is pressed.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString(KeyShared.kSubtitleLanguage, keys.get(position)).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Set default value
        int _index = 0;
        // Selects the saved language, compared case-insensitively. If nothing matches, index 0
        // ("All") stays selected.
        String _sLang = PreferenceManager.getDefaultSharedPreferences(this).getString(KeyShared.kSubtitleLanguage, DefaultSetting.subLanguage);
        for(int i = 0; i < keys.size(); i++) {
            if(keys.get(i).equalsIgnoreCase(_sLang)){
                _index = i;
                break;
            }
        }
        _spinnerLanguage.setSelection(_index);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Find Subtitle");
        builder.setView(_vLayout);
        builder.setPositiveButton("Find", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The query is lowercased before searching, and empty input is ignored.
                String _sLink = ((EditText) _vLayout.findViewById(R.id.et_sub_search)).getText().toString().toLowerCase();
                if(_sLink.length() != 0) {
                    searchMedia(_sLink);
                }
            }
        });

        builder.setNegativeButton("Cancel", null);

        // The dialog is created before the editor listener so that the listener can dismiss it
        // after starting a search.
        final Dialog dialog = builder.create();

        ((EditText)_vLayout.findViewById(R.id.et_sub_search)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean _bAction = false;
                if(actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    String _sLink = v.getText().toString().toLowerCase();
                    if(_sLink.length() != 0) {
                        searchMedia(_sLink);
                        dialog.dismiss();
                        // Returning true marks the action as consumed; with empty text it stays
                        // false and the dialog stays open.
                        _bAction = true;
                    }

                }
                return _bAction;
            }
        });
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads from the adapter's own list, which holds the rows currently displayed.
        MovieItem item = adapterMedia.getItem(position);
        Intent i = new Intent(this, SubscenceSubtitleActivity.class);
        i.putExtra("MovieItem", item);
        // Passes the path component of the video's stored path, so the next screen can find the
        // same video.
        i.putExtra("VideoPath",videoItem.getPath().getPath());
        // The request code pairs with the check in onActivityResult.
        startActivityForResult(i, RequestCode.SEARCH_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 1 from the subtitle screen closes this screen too; other results leave
        // it open.
        if(requestCode == RequestCode.SEARCH_CODE && resultCode == 1) {
            finish();
        }
    }
    /**
     * Shows the same sorted key list with "All" first as a single-choice dialog, preselecting the
     * saved language the same way the search dialog does. Tapping a choice saves it and closes the
     * dialog.
     */
    public void chooseSubLanguage() {
        // Setup Language
        final HashMap<String, String> items = Language.getContryCode(this);
        final ArrayList<String> keys = new ArrayList<String>(new TreeSet<String>(items.keySet()));
        keys.add(0, "All");

        int _index = 0;
        String _sLang = PreferenceManager.getDefaultSharedPreferences(this).getString(KeyShared.kSubtitleLanguage, DefaultSetting.subLanguage);
        for(int i = 0; i < keys.size(); i++) {
            if(keys.get(i).equalsIgnoreCase(_sLang)){
                _index = i;
                break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Subtitle Language");
        builder.setIcon(R.mipmap.ic_launcher);
        // The array passed to toArray is only a type hint; the list always holds at least "All".
        builder.setSingleChoiceItems(keys.toArray(new String[1]),_index , new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString(KeyShared.kSubtitleLanguage, keys.get(which)).apply();
                dialog.dismiss();
            }
        });

        Dialog dialog = builder.create();
        dialog.setOnDismissListener(this);
        dialog.show();

    }
    /**
     * Keeps its own list instead of the superclass storage. getCount, getItem and getView all read
     * listMedia, so add or clear calls on the ArrayAdapter itself would not change what is shown.
     */
    private class AdapterMedia extends ArrayAdapter<MovieItem> {

        List<MovieItem> listMedia;
        Context         context;
        public AdapterMedia(Context context, int resource, List<MovieItem> objects) {
            super(context, resource, objects);
            this.context    = context;
            this.listMedia  = objects;
        }

        /**
         * Only swaps the reference; callers must call notifyDataSetChanged afterwards, as every
         * caller in this activity does.
         */
        public void setItems(List pItemList) {
            listMedia = pItemList;
        }

        @Override
        public int getCount() {
            int _iCount = 0;
            // A null list, as after a new search clears the rows, counts as zero rows.
            if(listMedia != null) _iCount = listMedia.size();
            return _iCount;
        }

        @Override
        public MovieItem getItem(int position) {
            return listMedia.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The root view of row_sub_movie is cast straight to a TextView, so that layout must
            // be a single TextView; recycled rows are reused and only their text is reset.
            if(convertView == null) {
                convertView = View.inflate(context, R.layout.row_sub_movie, null);
            }
            ((TextView)convertView).setText(listMedia.get(position).sName);
            return convertView;
        }
    }
}
