/*
 * Panel that searches a remote subtitle service for movies matching a video's title and reports
 * the chosen movie to a delegate. getInstant sets the delegate, and the caller must also supply
 * arguments holding a "VideoPath" string, which onCreate resolves through VideoManager. Once the
 * activity exists, the title is saved as the "Query" argument and a first search runs with smart
 * finding, whose server-corrected query is written back into the search box. Later searches come
 * from the edit box's action key and run without smart finding. Results reach the list through
 * AsyncTask's completion callback; a tapped row hands its MovieItem to the delegate.
 */
package com.synerex.cyrenex.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synerex.cyrenex.controller.VideoManager;
import com.synerex.cyrenex.core.ServerPath;
import com.synerex.cyrenex.core.VideoItem;
import com.synerex.cyrenex.subtitle.MovieItem;
import com.synerex.cyrenex.utils.AsyncTask;
import com.bridalio.utils.CLog;
import com.bridalio.utils.ConnectionManager;
import com.bridalio.utils.DisplayUtils;
import com.synerex.cyrenex.utils.Toast;
import com.mxnplayer.android.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubsceneMovieSearchFragment extends Fragment implements AdapterView.OnItemClickListener,
        TextView.OnEditorActionListener, DialogInterface.OnDismissListener {
    String tag = SubsceneMovieSearchFragment.class.getName();
    /**
     * Not saved with the fragment state, so a fragment recreated by the system has a null delegate
     * and ignores taps.
     */
    ISubsceneMovieSearchFragment delegate;
    /**
     * Only the newest search task is referenced; starting another cancels it first.
     */
    AsyncTask taskLoadMedia;
    AdapterMedia adapterMedia;
    VideoItem videoItem;

    public static SubsceneMovieSearchFragment getInstant(ISubsceneMovieSearchFragment delegate) {
        SubsceneMovieSearchFragment fragment = new SubsceneMovieSearchFragment();
        fragment.delegate = delegate;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null and hold "VideoPath"; when no video is found,
        // onActivityCreated shows a message and removes the panel.
        videoItem = VideoManager.getInstant().getVideoItem(getArguments().getString("VideoPath"));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (videoItem == null) {
            Toast.show(getActivity(), "Could not get the subtitle", 0);
            // Removes the panel instead of showing an empty search.
            dismiss();
        } else {
            // The query lives in the arguments bundle so the background task reads whichever query
            // is current when it runs.
            getArguments().putString("Query", videoItem.getTitle());
            initUI();
            loadMediaTask(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_subscene_movie_search, container, false);
    }

    private void initUI() {
        // Starts with no list; getCount treats null as empty, so the empty view shows the status
        // text until results arrive.
        adapterMedia = new AdapterMedia(getActivity(), -1, null);
        ((ListView) getView().findViewById(R.id.lv_media)).setEmptyView(getView().findViewById(R.id.tv_empty));
        ((ListView) getView().findViewById(R.id.lv_media)).setAdapter(adapterMedia);
        ((ListView) getView().findViewById(R.id.lv_media)).setOnItemClickListener(this);
        ((EditText) getView().findViewById(R.id.et_search)).setText(videoItem.getTitle());
        ((EditText) getView().findViewById(R.id.et_search)).setSelection(videoItem.getTitle().length());
        ((EditText) getView().findViewById(R.id.et_search)).setOnEditorActionListener(this);

        // Clicking v_subscence_movie closes the panel.
        getView().findViewById(R.id.v_subscence_movie).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();

            }
        });

        // swallow clicks so they don't reach views underneath
        getView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
    }

    private void dismiss() {
        // commitAllowingStateLoss lets the removal go through even after the activity has saved
        // its state, though the removal may then be missing if that saved state is restored.
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (delegate != null) {
            // Each row view carries its MovieItem as a tag, set in AdapterMedia.getView.
            delegate.onItemClick((MovieItem) view.getTag());
        }
    }

    public interface ISubsceneMovieSearchFragment {
        public void onItemClick(MovieItem mediaItem);
    }

    /**
     * smartFinder adds SmartFind=1, asking the server for a corrected query that is then shown in
     * the search box.
     */
    private void loadMediaTask(final boolean smartFinder) {
        setEmptyText("Loading...");
        if (taskLoadMedia != null) {
            taskLoadMedia.cancel(true);
        }
        taskLoadMedia = new AsyncTask(getActivity());
        taskLoadMedia.setRunImmediately(true);
        taskLoadMedia.setOnCompleteTaskListener(new AsyncTask.setOnCompeteTask() {

            @Override
            public void onComplete(final int code, final Activity controller, final Object result) {
                // The empty-view text becomes "Not found" on every completion but shows only while
                // the list is empty. A String result (the server's Reason) or null leaves the
                // items as they were, which is empty for a new search because onEditorAction
                // clears them first.
                setEmptyText("Not found");
                if (result != null && !(result instanceof String)) {
                    adapterMedia.setItems((List<MovieItem>) result);
                    adapterMedia.notifyDataSetChanged();
                }
            }
        });
        taskLoadMedia.start(null, new AsyncTask.ITask() {

            @Override
            public Object executeTask(final Object param) {
                // Example: the title "My Film" is encoded as "My+Film", giving
                // ...?Action=0&Query=My+Film&SmartFind=1 for the first search.
                String _sQuery = getArguments().getString("Query");
                try {
                    _sQuery = URLEncoder.encode(_sQuery, "UTF-8");
                } catch (UnsupportedEncodingException e2) {
                    e2.printStackTrace();
                }
                String _sPath = ServerPath.SEARCH_SUBTITLE + "?Action=0&Query=" + _sQuery;
                if (smartFinder) {
                    _sPath += "&SmartFind=1";
                }
                Object _oResult = ConnectionManager.connectToServer(_sPath, 120, 120);
                // Any response that is not a String yields null.
                if (_oResult instanceof String) {
                    try {
                        final JSONObject _json = new JSONObject((String) _oResult);
                        // A Result of 1 means success with a Media list; any other value returns
                        // the Reason text instead of items.
                        if (_json.getInt("Result") == 1) {
                            if (smartFinder) {
                                final String _sSmartSearch = _json.getString("Query");
                                if (_sSmartSearch != null) {
                                    CLog.i(tag, "Smart Search:" + _sSmartSearch);
                                    // Views may only be changed on the UI thread. A panel closed
                                    // meanwhile has no activity or view left to show the query in.
                                    final Activity activity = getActivity();
                                    if (activity != null) activity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (getView() == null) return;
                                            ((EditText) getView().findViewById(R.id.et_search)).setText(_sSmartSearch);
                                            ((EditText) getView().findViewById(R.id.et_search)).setSelection(_sSmartSearch.length());

                                        }
                                    });

                                }
                            }

                            // Every entry needs media_type, name and url; a missing key throws
                            // JSONException, which discards all entries and returns null.
                            final JSONArray _jsonData = new JSONArray(_json.getString("Media"));
                            final int _iLength = _jsonData.length();
                            final List<MovieItem> list = new ArrayList<MovieItem>();
                            for (int i = 0; i < _iLength; i++) {
                                final JSONObject _j = _jsonData.getJSONObject(i);
                                final MovieItem _item = new MovieItem();
                                _item.sMediaType = _j.getString("media_type");
                                _item.sName = _j.getString("name");
                                _item.sUrl = _j.getString("url");
                                list.add(_item);
                            }

                            return list;

                        } else {
                            return _json.getString("Reason");
                        }
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

        });
    }

    /**
     * Keeps its own list reference instead of ArrayAdapter's storage, so getCount, getItem and
     * getView all read listMedia, and setItems shows up only after notifyDataSetChanged.
     */
    private class AdapterMedia extends ArrayAdapter<MovieItem> {

        Context context;
        List<MovieItem> listMedia;

        public AdapterMedia(final Context context, final int resourceId, final List<MovieItem> objects) {
            super(context, resourceId, objects);
            this.context = context;
            listMedia = objects;
        }

        public void setItems(final List list) {
            listMedia = list;
        }

        @Override
        public int getCount() {
            int count = 0;
            if (listMedia != null) {
                count = listMedia.size();
            }
            return count;
        }

        @Override
        public MovieItem getItem(final int position) {
            return listMedia.get(position);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Recycled rows are reused, and the root of row_sub_movie must be a TextView, as the
            // cast below assumes.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.row_sub_movie, null);
            }
            convertView.setTag(listMedia.get(position));
            ((TextView) convertView).setText(listMedia.get(position).sName);
            return convertView;
        }

    }

    private void setEmptyText(final String sText) {
        // Skipped while the panel is not visible, for example when a task completes after removal.
        if (isVisible()) {
            ((TextView) getView().findViewById(R.id.tv_empty)).setText(sText);
        }
    }

    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        // Nearly every editor action starts a search; an empty query is ignored but still hides
        // the navigation bar.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND
                || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
            final String _sQuery = v.getText().toString();
            if (_sQuery.length() > 0) {
                // Clears old results at once so the empty view shows "Loading..." during the new
                // search.
                adapterMedia.setItems(null);
                adapterMedia.notifyDataSetChanged();
                getArguments().putString("Query", _sQuery);
                loadMediaTask(false);
            }
        }
        DisplayUtils.hideNavigationBar(getActivity());
        // Returns false so the action counts as not consumed and default handling still runs.
        return false;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Hides the navigation bar again whenever a dialog this fragment listens to is dismissed.
        DisplayUtils.hideNavigationBar(getActivity());

    }
}
