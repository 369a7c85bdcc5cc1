/*
 * Shows the subtitles a search server offers for one movie and downloads the one the user taps.
 * onCreate reads the movie and the video from the arguments, and onActivityCreated either hands
 * control back through the delegate or builds the list and starts the search task. The search task
 * sends the movie URL and the preferred language (Action=1) and turns the JSON reply into
 * SubtitleItems for the adapter. A tap starts the download task (Action=2), which fetches a zip,
 * unpacks it, moves the first supported subtitle file into a per-video cache folder and passes the
 * item to the delegate. The language choice lives in default shared preferences, and changing it
 * reruns the search.
 */
package com.synerex.cyrenex.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synerex.cyrenex.controller.AppFolder;
import com.synerex.cyrenex.controller.VideoManager;
import com.synerex.cyrenex.core.DefaultSetting;
import com.synerex.cyrenex.core.KeyShared;
import com.synerex.cyrenex.core.ServerPath;
import com.synerex.cyrenex.core.VideoItem;
import com.synerex.cyrenex.subtitle.Language;
import com.synerex.cyrenex.subtitle.MovieItem;
import com.synerex.cyrenex.subtitle.SubtitleFormat;
import com.synerex.cyrenex.subtitle.SubtitleItem;
import com.synerex.cyrenex.utils.AsyncTask;
import com.bridalio.utils.CLog;
import com.bridalio.utils.ConnectionManager;
import com.bridalio.utils.DisplayUtils;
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
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubsceneSubtitleFragment extends Fragment implements AdapterView.OnItemClickListener,
        DialogInterface.OnDismissListener, View.OnClickListener{
    /**
     * Log tag passed to CLog when a downloaded file is moved.
     */
    String tag = SubsceneSubtitleFragment.class.getName();
    /**
     * Deserialized from the "MovieItem" argument; its sUrl is the search query and its sName is
     * the screen title.
     */
    MovieItem movieItem;
    /**
     * Looked up in VideoManager by the "VideoPath" argument; its title names the zip, the cache
     * folder and the unzip folder of each download.
     */
    VideoItem videoItem;
    /**
     * Backing adapter of lv_subtitle; the search task replaces its list when a result arrives.
     */
    AdapterMedia adapterSubtitle;
    /**
     * Kept so that a new search cancels the one still running, for example after a quick language
     * change.
     */
    AsyncTask taskLoadSubtitle;
    /**
     * Kept so that tapping another row cancels the download still in progress.
     */
    AsyncTask taskDownloadSub;

    /**
     * Set only by getInstant and not stored in the arguments, so it can be null; every use checks
     * for it first.
     */
    ISubtitleFragment delegate;

    /**
     * The caller must also give the fragment arguments holding "MovieItem" and "VideoPath",
     * because onCreate reads both without a null check on the Bundle.
     */
    public static SubsceneSubtitleFragment getInstant(ISubtitleFragment delegate){
        SubsceneSubtitleFragment frag = new SubsceneSubtitleFragment();
        frag.delegate = delegate;
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_subscene_subtitle, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        movieItem = (MovieItem) getArguments().getSerializable("MovieItem");
        // A path VideoManager does not know yields null here, and onActivityCreated then closes
        // the screen.
        videoItem = VideoManager.getInstant().getVideoItem(getArguments().getString("VideoPath"));
        DisplayUtils.hideNavigationBar(getActivity());
    }

    private void dismiss(){
        if (delegate != null)
            delegate.dismissSubtitleFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both items are checked before initUI, because initUI and both tasks read their fields.
        if (movieItem == null || videoItem == null){
            dismiss();
            Toast.show(getActivity(), "Could not get the subtitle", 0);
            return;
        }
        initUI();
        loadSubtitleTask();
    }

    private void initUI(){
        // The resource id of -1 is never inflated, since getView below inflates row_subtitle_item
        // itself.
        adapterSubtitle = new AdapterMedia(getActivity(), -1, new ArrayList<SubtitleItem>());
        ((ListView)getView().findViewById(R.id.lv_subtitle)).setEmptyView(getView().findViewById(R.id.tv_empty));
        ((ListView)getView().findViewById(R.id.lv_subtitle)).setAdapter(adapterSubtitle);
        ((ListView)getView().findViewById(R.id.lv_subtitle)).setOnItemClickListener(this);
        getView().findViewById(R.id.iv_back).setOnClickListener(this);
        getView().findViewById(R.id.ib_language).setOnClickListener(this);
        ((TextView)getView().findViewById(R.id.tv_title)).setText(movieItem.sName);
        updateLanguageLabel();
        // A click on this view closes the whole subtitle screen through the delegate, not only
        // this list.
        getView().findViewById(R.id.v_subscence_subtitle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Consume clicks on the content so they do not reach the views behind it
        getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Preference KeyShared.kSubtitleLanguage holds the chosen language name and is "All" when
     * unset. The same key and default are read in chooseSubLanguage and in the load task.
     */
    private void updateLanguageLabel(){
        ((TextView)getView().findViewById(R.id.ib_language))
                .setText("Language: " + PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(KeyShared.kSubtitleLanguage, DefaultSetting.subLanguage));
    }

    /**
     * Offers "All" followed by the language names from Language.getContryCode in sorted order. The
     * stored name is matched case-insensitively to preselect a row, and row 0 is used when nothing
     * matches. For example, the names {French, English} give ["All", "English", "French"], and a
     * stored "english" preselects row 1. Picking a row saves that name, closes the dialog, reruns
     * the search and refreshes the label.
     */
    public void chooseSubLanguage(){

        HashMap<String, String> items = Language.getContryCode(getActivity());
        final ArrayList<String> keys = new ArrayList<>(new TreeSet<>(items.keySet()));
        keys.add(0, "All");
        int position = 0;
        String _sLang = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(KeyShared.kSubtitleLanguage, DefaultSetting.subLanguage);
        for (int i = 0; i < keys.size(); i++){
            if (keys.get(i).equalsIgnoreCase(_sLang)){
                position = i;
                break;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Subtitle Language");
        builder.setIcon(R.mipmap.ic_launcher);
        // keys always holds at least "All", so toArray returns an array sized to the list.
        builder.setSingleChoiceItems(keys.toArray(new String[1]), position,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(KeyShared.kSubtitleLanguage, keys.get(which)).apply();
                        dialog.dismiss();
                        loadSubtitleTask();
                        updateLanguageLabel();
                    }
                });
        Dialog dialog = builder.create();
        // Hides the navigation bar again once the dialog closes, through onDismiss.
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    /**
     * The empty view reads "Loading..." until the task completes. The listener sets "No Subtitle"
     * first, so an empty list still shows a message. A null result, which covers a non-string
     * reply and bad JSON, becomes "Connection Error". A String is the server's Reason, and a list
     * replaces the adapter's items.
     */
    private void loadSubtitleTask() {
        setEmptyText("Loading...");
        if (taskLoadSubtitle != null)
            taskLoadSubtitle.cancel(true);
        taskLoadSubtitle = new AsyncTask(getActivity());
        taskLoadSubtitle.setRunImmediately(true);
        taskLoadSubtitle.setOnCompleteTaskListener(new AsyncTask.setOnCompeteTask() {
            @Override
            public void onComplete(int command, Activity controller, Object result) {
                setEmptyText("No Subtitle");
                if (result == null)
                    result = "Connection Error";
                if (result instanceof String){
                    setEmptyText((String) result);
                }else {
                    ArrayList<SubtitleItem> _item = (ArrayList<SubtitleItem>) result;
                    adapterSubtitle.setItems(_item);
                    adapterSubtitle.notifyDataSetChanged();
                }

            }
        });
        taskLoadSubtitle.start(null, new AsyncTask.ITask() {
            // Read once, when the task object is built.
            String _sMediaUrl = movieItem.sUrl;
            @Override
            public Object executeTask(Object param) {
                String _sQuery = _sMediaUrl;
                try {
                    // Java always supports UTF-8, so the catch never runs in practice; if it did,
                    // the raw URL would be sent.
                    _sQuery = URLEncoder.encode(_sQuery, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Read inside the task so a search started after a language change uses the new
                // value; "All" is sent as "all".
                String _sLang = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(KeyShared.kSubtitleLanguage, DefaultSetting.subLanguage).toLowerCase();
                Object _oResult = ConnectionManager.
                        connectToServer(ServerPath.SEARCH_SUBTITLE + "?Action=1&Query=" + _sQuery + "&Language=" + _sLang, -1, -1);
                if (_oResult instanceof String) {
                    try {
                        JSONObject _json = new JSONObject((String) _oResult);
                        // A Result of 1 means success. Any other value returns Reason, which the
                        // listener shows as the empty text.
                        if (_json.getInt("Result") == 1) {
                            JSONArray _jsonData = new JSONArray(_json.getString("Subtitles"));
                            int _iLength = _jsonData.length();
                            ArrayList<SubtitleItem> list = new ArrayList<>();
                            for (int i = 0; i < _iLength; i++) {
                                // Every element needs lang, title, url and poster; one missing key
                                // throws, the whole search returns null, and the screen shows
                                // "Connection Error".
                                JSONObject _j = _jsonData.getJSONObject(i);
                                SubtitleItem _item = new SubtitleItem();
                                _item.sLang = _j.getString("lang");
                                _item.sTitle = _j.getString("title");
                                _item.sUrl = _j.getString("url");
                                _item.sPosterUrl = _j.getString("poster");
                                list.add(_item);
                            }
                            return list;
                        } else {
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

    /**
     * Shows a spinner dialog while it runs. A File result is stored on the item and passed to the
     * delegate, and a String is shown in a snackbar. Every failure path returns a String, so the
     * user always gets either the subtitle or a message.
     */
    private void downloadSubtitleTask(final SubtitleItem item){
        if (taskDownloadSub != null)
            taskDownloadSub.cancel(true);
        taskDownloadSub = new AsyncTask(getActivity());
        taskDownloadSub.setRunImmediately(true);
        taskDownloadSub.configProcessDialog(ProgressDialog.STYLE_SPINNER, false, true, false, "Downloading...");
        taskDownloadSub.setOnCompleteTaskListener(new AsyncTask.setOnCompeteTask() {
            @Override
            public void onComplete(int command, Activity controller, Object result) {
                if (result instanceof File){
                    File localPath = (File) result;
                    item.sLocalFile = localPath;
                    if (delegate != null){
                        delegate.loadSubtileCompleted(item);
                    }
                }else if (result instanceof String){
                    SnackBarUtils.show(getActivity(), (String) result);
                }
            }
        });
        taskDownloadSub.start(null, new AsyncTask.ITask() {
            @Override
            public Object executeTask(Object param) {
                // The zip is named after the video title, so downloads for the same video reuse
                // and overwrite one path.
                String _sLocalPath = AppFolder.PATH_SUBTITLE_CACHE + videoItem.getTitle() + ".zip";
                String _sQuery = item.sUrl;
                try {
                    // Only the query is encoded; item.sUrl stays raw, so a second tap sends the same.
                    _sQuery = URLEncoder.encode(_sQuery, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String _sServer = ServerPath.SEARCH_SUBTITLE + "?Action=2&Query=" + _sQuery;
                Object _oResult = ConnectionManager.
                        connectToServer(_sServer, -1, -1);
                if (_oResult instanceof String){
                    try {
                        JSONObject _json = new JSONObject((String) _oResult);
                        if (_json.getInt("Result") == 1){
                            // The zip is saved to _sLocalPath before unpacking; a failed transfer
                            // stops here with "Download Failed".
                            if (!FileDownloader.downloadFile(_json.getString("Link"), _sLocalPath, null)){
                                return "Download Failed";
                            }
                            String _sUnzipFolder = AppFolder.PATH_SUBTITLE_CACHE + videoItem.getTitle() + "/subtitle_temp/";
                            String _sCacheFolder = AppFolder.PATH_SUBTITLE_CACHE + videoItem.getTitle() + "/";
                            File _fUpzipFolder = new File(_sUnzipFolder);
                            // Cleared and recreated before every unpack, so files left by an
                            // earlier download for this video are never picked up.
                            SdcardUtils.removeFolder(_fUpzipFolder);
                            _fUpzipFolder.mkdirs();
                            if (!Utils.unpackZip(_sUnzipFolder, _sLocalPath)) {
                                return "Unzip Failed";
                            }
                            // The zip is deleted only after a successful unpack; after "Unzip
                            // Failed" it stays on disk until the next download overwrites it.
                            new File(_sLocalPath).delete();
                            // Only files directly inside the unzip folder are checked, because
                            // listFiles does not descend into folders. The path is lowercased
                            // before it is compared with each entry of SubtitleFormat.supported,
                            // so an entry containing capitals can never match.
                            File[] _arraySRT = _fUpzipFolder.listFiles(new FileFilter() {
                                @Override
                                public boolean accept(File pathname) {
                                    if (!pathname.isDirectory() && !pathname.isHidden()) {
                                        for (String _extension : SubtitleFormat.supported) {
                                            if (pathname.getPath().toLowerCase().endsWith(_extension))
                                                return true;
                                        }
                                    }
                                    return false;
                                }
                            });

                            // Only the first match is used, and listFiles gives no order, so an
                            // archive holding several subtitles may yield any one of them. The
                            // target name is the server-given title plus that file's extension,
                            // placed in the video's cache folder.
                            if (_arraySRT != null && _arraySRT.length > 0){
                                File file = new File(_sCacheFolder, item.sTitle + "." + StringUtils.extension(_arraySRT[0].getPath()));
                                // Stops a title such as "../x" from placing the file outside the
                                // cache folder.
                                if (!isInsideFolder(new File(_sCacheFolder), file))
                                    return "Download Failed";
                                CLog.i(tag, "Move " + _arraySRT[0].getName() + " to " + file.getPath());
                                FileUtils.moveFile(_arraySRT[0], file);
                                // Success is judged by whether the target file exists after the
                                // move, not by what moveFile reports.
                                if (file.exists())
                                    return file;
                                return "Download Failed";
                            }
                        }else {
                            return _json.getString("Reason");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reached when the reply is not a string, the JSON is malformed, or the archive
                // holds no supported subtitle file.
                return "Unknown Error";
            }
        });
    }

    /**
     * Compares canonical paths, so "..", "." and links are resolved first. The trailing separator
     * stops a sibling with a longer name from passing: with folder "/c/ab", the file "/c/abc/x"
     * does not start with "/c/ab/". If either path cannot be resolved, the file counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            if (!folderPath.endsWith(File.separator))
                folderPath = folderPath + File.separator;
            return file.getCanonicalPath().startsWith(folderPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Needs the fragment's view, so it must not be called before onActivityCreated.
     */
    private void setEmptyText(String sText){
        ((TextView)getView().findViewById(R.id.tv_empty)).setText(sText);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Uses the item that getView stored as the row's tag rather than the position.
        downloadSubtitleTask((SubtitleItem) view.getTag());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        DisplayUtils.hideNavigationBar(getActivity());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                // Removes this screen itself, then lets the delegate show the movie search in its
                // place.
                getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                if (delegate != null){
                    delegate.showSubsceneMovieSearch();
                }
                break;
            case R.id.ib_language:
                chooseSubLanguage();
                break;
        }
    }

    /**
     * Keeps its own list reference, and getCount, getItem and getView read only that list, never
     * ArrayAdapter's internal one.
     */
    private class AdapterMedia extends ArrayAdapter<SubtitleItem> {

        Context context;
        List<SubtitleItem> listSubtitle;

        public AdapterMedia(Context context, int resource, List<SubtitleItem> objects) {
            super(context, resource, objects);
            this.context = context;
            this.listSubtitle = objects;
        }

        /**
         * Swaps the reference without notifying; the caller must call notifyDataSetChanged
         * afterwards.
         */
        public void setItems(List list){
            listSubtitle = list;
        }

        @Override
        public int getCount() {
            int count = 0;
            if (listSubtitle != null)
                count = listSubtitle.size();
            return count;
        }

        @Override
        public SubtitleItem getItem(int position) {
            return listSubtitle.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = View.inflate(context, R.layout.row_subtitle_item, null);
            // The tag is reset on every bind, so a recycled row always reports the item it
            // currently shows.
            convertView.setTag(listSubtitle.get(position));
            ((TextView)convertView.findViewById(R.id.tv_title)).setText(listSubtitle.get(position).sTitle);
            ((TextView)convertView.findViewById(R.id.tv_lang)).setText(listSubtitle.get(position).sLang);
            ImageUtil.getInstant().loadImage(listSubtitle.get(position).sPosterUrl, (ImageView) convertView.findViewById(R.id.iv_poster),1);
            return convertView;
        }
    }

    /**
     * The host implements this interface to receive the downloaded subtitle, to switch back to the
     * movie search and to close the screen.
     */
    public interface ISubtitleFragment {
        public void loadSubtileCompleted(SubtitleItem item);
        public void showSubsceneMovieSearch();
        public void dismissSubtitleFragment();
    }
}
