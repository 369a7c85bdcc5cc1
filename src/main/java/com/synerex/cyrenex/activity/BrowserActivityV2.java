/*
 * The activity is the app's home screen. It shows either a list of video folders or a sorted list
 * of videos, with a strip of up to ten recent videos as the list header, a navigation drawer, and
 * a dialog for opening network stream URLs. Startup checks the storage permission, then either
 * starts a full disk scan or loads cached video info. Later work reports back through local
 * broadcasts, which the receiver turns into updateUI calls. updateUI reads the current mode from
 * the field list, rebuilds the matching adapter from VideoManager, sets the toolbar title and lets
 * updateMenu show a loading view while MainApplication's refresh task runs.
 */
package com.synerex.cyrenex.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.synerex.cyrenex.controller.ActivityController;
import com.synerex.cyrenex.controller.URLHistoryController;
import com.synerex.cyrenex.controller.VideoManager;
import com.synerex.cyrenex.controller.VideoMenuManager;
import com.synerex.cyrenex.core.FolderItem;
import com.synerex.cyrenex.core.KeyShared;
import com.synerex.cyrenex.core.MediaItem;
import com.synerex.cyrenex.core.VideoItem;
import com.synerex.cyrenex.utils.AboutUtils;
import com.synerex.cyrenex.utils.AsyncTask;
import com.bridalio.utils.CLog;
import com.bridalio.utils.ConnectionManager;
import com.bridalio.utils.DisplayUtils;
import com.synerex.cyrenex.utils.ImageUtil;
import com.synerex.cyrenex.utils.SnackBarUtils;
import com.synerex.cyrenex.utils.Sort;
import com.synerex.cyrenex.utils.StringUtils;
import com.synerex.cyrenex.wifitransfer.WifiTransferActivity;
import com.mxnplayer.android.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Raw types are used for the ArrayAdapter subclasses and the AsyncTask helper below, hence the
 * suppressed warnings.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class BrowserActivityV2 extends BaseActivity implements View.OnClickListener {
    // The request code ties the permission request to the case in onRequestPermissionsResult;
    // onCreate also passes it directly when permission is already held, so both sides must use
    // this same value.
    private final int REQUEST_WRITE_STORAGE = 100;
    // Log tag passed to CLog in every log call of this class.
    String tag = BrowserActivityV2.class.getSimpleName();
    // Mode values are saved under SHARE_LIST, so renumbering them changes what saved preferences
    // mean on the next start.
    public static final int LIST_VIDEO = 0;
    public static final int LIST_FOLDER = 1;

    // Mode is kept in a private preferences file named after this class's full name, under the key
    // in SHARE_LIST.
    String SHARE_FILE = BrowserActivityV2.class.getName();
    String SHARE_LIST = "list";

    // Holds the current mode; onCreate overwrites it from preferences with LIST_FOLDER as the
    // default, so this initial value only holds before onCreate.
    int list = LIST_VIDEO;
    // Null until onCreateOptionsMenu stores it, which is why updateMenu and refreshAllVideo check
    // it before use.
    Menu optionMenu;
    // Both actions lead to the same full redraw. Registered in onCreate through
    // LocalBroadcastManager, so only broadcasts sent inside this process reach it; onDestroy
    // unregisters it.
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("FETCH_VIDEO_DONE".equals(action)) {
                updateUI();
            } else if ("UPDATE_VIDEO".equals(action)) {
                updateUI();
            }
        }
    };
    // The three adapters are created on the first updateUI or updateRecentVideoUI and reused
    // afterwards with fresh item lists.
    AdapterVideos adapterVideos;
    AdapterFolder adapterFolder;
    AdapterRecentVideo adapterRecentVideo;
    // Reads the FolderItem from the row tag rather than using position, so the header row added in
    // initUI does not shift the index.
    AdapterView.OnItemClickListener onItemFolderClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ActivityController.getInstant().showVideoOfFolder(BrowserActivityV2.this, (FolderItem) view.getTag());
        }
    };
    // Same tag-based lookup as for folders; AdapterVideos.getView sets the VideoItem as the row
    // tag.
    AdapterView.OnItemClickListener onItemVideoClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ActivityController.getInstant().playVideo(BrowserActivityV2.this, (VideoItem) view.getTag());
        }
    };
    // drawer layout
    private DrawerLayout mDrawerLayout;
    // Links the drawer to the toolbar's navigation button; onOptionsItemSelected hands matching
    // presses to it.
    private ActionBarDrawerToggle mDrawerToggle;
    // Public flag set to true only in onBackPressed, just before the default back handling runs.
    public boolean bKillApp = false;
    // Used by the recent-video cards; updateRecentVideoItem stores the VideoItem in each card's
    // tag, which is read back here.
    private View.OnClickListener onClickVideo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ActivityController.getInstant().playVideo(BrowserActivityV2.this, (MediaItem) v.getTag());
        }
    };

    // Order matters: the layout must exist before the toolbar and list are wired, and the receiver
    // is registered before the permission step so the FETCH_VIDEO_DONE sent from the granted
    // branch has a listener.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CLog.i(tag, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        SharedPreferences sharedPreferences = getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
        // With no saved value, as on the first run, the folder list is shown.
        list = sharedPreferences.getInt(SHARE_LIST, LIST_FOLDER);

        initNavigationAndToolbar();
        initUI();
        // The same receiver is registered once per action, each with its own filter; the single
        // unregisterReceiver call in onDestroy removes both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("FETCH_VIDEO_DONE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("UPDATE_VIDEO"));
        //check permission
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean bGranted = (permissionCheck == PackageManager.PERMISSION_GRANTED);
        // The result arrives in onRequestPermissionsResult. A permission granted earlier takes
        // the same branch as a fresh grant: a full scan the first time, else the cache.
        if (!bGranted) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_STORAGE);
        } else {
            // The arrays built here look like a system result with one granted entry, so the
            // granted case below runs unchanged.
            onRequestPermissionsResult(REQUEST_WRITE_STORAGE,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
    }

    // Runs the first-scan or cached-load path on a grant; on a denial or cancelled request it only
    // shows a toast, and no scan is started.
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Key kfetchAllVideoDone stays false until the first granted result has run a full disk scan.
                    // Later grants instead load the cached video info, broadcast FETCH_VIDEO_DONE
                    // so the receiver redraws, and start the task that looks for new videos in
                    // known folders.
                    boolean first_write_storage = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(KeyShared.kfetchAllVideoDone, false);

                    if (!first_write_storage) {
                        // Starts the disk scan and, if the menu already exists, its loading view.
                        refreshAllVideo();
                        // Save that the first time is done, no need to refresh at the startup next time
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(KeyShared.kfetchAllVideoDone, true).commit();
                    } else {
                        // A failure while reading the cache is only printed; the broadcast still
                        // goes out, so the list redraws with whatever VideoManager holds.
                        try {
                            VideoManager.getInstant().getVideoInfoFromCache(this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("FETCH_VIDEO_DONE"));
                        MainApplication.getInstant().getNewVideoInOldFolderTask();
                    }
                } else {

                    // No scan runs in this branch, so lists stay as VideoManager has them.
                    Toast.makeText(this,
                            "The app was not allowed to write to your storage. It cannot function properly. " +
                                    "Please consider granting it this permission", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // setSupportActionBar runs before the toggle is built so the toggle drives this toolbar;
    // syncState then draws the icon for the drawer's current open or closed state.
    private void initNavigationAndToolbar() {
        //init navigation and toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        // for fab
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // The floating button opens the same stream dialog as the toolbar menu item and the drawer
        // entry.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNetworkStreamDialog();
            }
        });
    }

    // Adds the recent-video header before any adapter is set on the list, since ListView on older
    // Android versions rejects addHeaderView after setAdapter.
    private void initUI() {
        ListView lvHome = (ListView) findViewById(R.id.lv_home);
        View vHeader = View.inflate(this, R.layout.layout_recent_video, null);
        // A horizontal layout lets the recent videos scroll sideways inside the list header.
        LinearLayoutManager _llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        //header
        lvHome.addHeaderView(vHeader);
        //list view
        ((RecyclerView) findViewById(R.id.rv_recent_video)).setLayoutManager(_llm);
        ((RecyclerView) findViewById(R.id.rv_recent_video)).setHasFixedSize(true);
        ((RecyclerView) findViewById(R.id.rv_recent_video)).setItemAnimator(new DefaultItemAnimator());
        ((ListView) findViewById(R.id.lv_home)).setEmptyView(findViewById(android.R.id.empty));
    }

    // Rebuilds the recent strip, then the main list for the current mode, then the toolbar title
    // and the refresh item's loading view.
    private void updateUI() {
        CLog.i(tag, "updateUI");
        updateRecentVideoUI();
        ListView lvHome = (ListView) findViewById(R.id.lv_home);
        // update title bar
        String s = null;
        switch (list) {
            case LIST_FOLDER:
                // The folder list is fetched anew on every call, so each broadcast reloads the
                // folders from VideoManager.
                ArrayList<FolderItem> listFolder = VideoManager.getInstant().getAllOfVideoFolder(this);
                CLog.i(tag, "folder count=" + listFolder.size());
                if (adapterFolder == null) {
                    adapterFolder = new AdapterFolder(this, listFolder);
                } else {
                    adapterFolder.setItems(listFolder);
                }
                lvHome.setAdapter(adapterFolder);
                lvHome.setOnItemClickListener(onItemFolderClick);
                adapterFolder.notifyDataSetChanged();
                s = getString(R.string.app_name);
                break;
            case LIST_VIDEO:
                // getListVideo may return null; sorting is skipped and AdapterVideos.getCount
                // reports zero rows for a null list.
                List<VideoItem> _listVideo = VideoManager.getInstant().getListVideo();
                if (_listVideo != null)
                    _listVideo = Sort.getInstant().sortVideo(_listVideo, 1);

                if (adapterVideos == null) {
                    adapterVideos = new AdapterVideos(this, _listVideo);
                } else {
                    adapterVideos.setItems(_listVideo);
                }
                lvHome.setAdapter(adapterVideos);
                lvHome.setOnItemClickListener(onItemVideoClick);
                s = "Videos";
                adapterVideos.notifyDataSetChanged();
                break;
        }

        // s stays null if list holds neither mode value, leaving the toolbar with no title.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(s);
        updateMenu();
    }

    // Shows a loading view in place of the refresh icon while a full scan runs, and restores the
    // icon once isRefreshingAllVideo returns false.
    private void updateMenu() {
        if (optionMenu != null) {
            if (isRefreshingAllVideo()) {
                optionMenu.findItem(R.id.menu_browser_refresh).setActionView(R.layout.layout_menu_loading);
            } else {
                optionMenu.findItem(R.id.menu_browser_refresh).setActionView(null);
            }
        }
    }

    // Returns true only when the task exists and is neither cancelled nor complete: a null task,
    // or one that has finished, gives false.
    private boolean isRefreshingAllVideo() {
        boolean bCompleted = false;
        AsyncTask task = MainApplication.getInstant().taskRefreshAllVideo;
        if (task == null) {
            bCompleted = true;
        } else if (task.isCancelled() || task.isComplete()) {
            bCompleted = true;
        }

        return (!bCompleted);
    }

    /**
     * update recent video UI
     */
    private void updateRecentVideoUI() {
        // get list from video manager
        List<VideoItem> listVideo = VideoManager.getInstant().getRecentVideo();
        // _size keeps the count before trimming and is only used to choose between hiding and
        // showing the strip.
        int _size = 0;
        if (listVideo != null) {
            _size = listVideo.size();
            // sort video by date
            Sort.getInstant().sortVideo(listVideo, 0);
            // Keeps the first ten after sorting: with 25 recent videos, entries 0 to 9 are shown.
            // Copying the subList gives the adapter a list separate from VideoManager's.
            if (_size > 10)
                listVideo = new ArrayList<>(listVideo.subList(0, 10));
        }

        // hide or show
        if (_size == 0) {
            // A null or empty recent list hides the whole strip.
            findViewById(R.id.ll_recent_video).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ll_recent_video).setVisibility(View.VISIBLE);

            // init adapter
            if (adapterRecentVideo == null) {
                // The adapter is attached to the RecyclerView only once; later calls swap its list
                // and notify it.
                adapterRecentVideo = new AdapterRecentVideo(listVideo);
                ((RecyclerView) findViewById(R.id.rv_recent_video)).setAdapter(adapterRecentVideo);
            } else {
                adapterRecentVideo.setListItem(listVideo);
                adapterRecentVideo.notifyDataSetChanged();
            }
        }
    }

    // The loading view is set at once instead of waiting for the next updateMenu; before
    // onCreateOptionsMenu has stored the menu, updateMenu shows it there.
    public void refreshAllVideo() {
        if (optionMenu != null)
            optionMenu.findItem(R.id.menu_browser_refresh).setActionView(R.layout.layout_menu_loading);
        MainApplication.getInstant().getAllVideoInDiskTask();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        CLog.i(tag, "onCreateOptionsMenu");
        // The menu is stored before inflation, and updateMenu runs after it, because findItem
        // needs the inflated items.
        this.optionMenu = menu;

        getMenuInflater().inflate(R.menu.menu_browser, menu);
        updateMenu();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // A press on the item with id R.id.home goes to the drawer toggle, and its answer is
        // returned without reaching the switch.
        if (item.getItemId() == R.id.home) {
            return mDrawerToggle.onOptionsItemSelected(item);
        }

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_browser_refresh:
                refreshAllVideo();
                break;
            case R.id.menu_browser_open_stream:
                showNetworkStreamDialog();
                break;
            case R.id.menu_browser_more:
                // The popup is anchored to the view found for the more item, so it opens next to
                // that toolbar button.
                PopupMenu menu = new PopupMenu(this, findViewById(R.id.menu_browser_more));
                menu.inflate(R.menu.menu_browser_more);
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_change_list:
                                // Flips between the two modes; changeList saves the new mode and
                                // redraws.
                                changeList(list == LIST_VIDEO ? LIST_FOLDER : LIST_VIDEO);
                                break;
                            case R.id.menu_discover:
                                Intent intent = new Intent(BrowserActivityV2.this, FileActivity.class);
                                // The storage root is passed as a File extra under the key "File"
                                // for FileActivity to start from.
                                intent.putExtra("File", Environment.getExternalStorageDirectory());
                                startActivity(intent);
                                break;

                            case R.id.menu_contact:
                                AboutUtils.contactUs(BrowserActivityV2.this);
                                break;

                            case R.id.menu_about:
                                startActivity(new Intent(getApplicationContext(), AboutActivity.class));
                                break;
                        }
                        // Returns true for every popup item, including ids not matched above.
                        return true;
                    }
                });
                // In video mode the item is retitled so the popup offers the folder list; in
                // folder mode it keeps the title from the menu resource.
                if (list == LIST_VIDEO) {
                    menu.getMenu().findItem(R.id.menu_change_list).setTitle("Show folders");
                }
                menu.show();

                break;
        }

        // Items handled above still reach the superclass, whose return value is passed on.
        return super.onOptionsItemSelected(item);
    }

    // The parameter shadows the field, hence this.list. apply writes the preference in the
    // background while updateUI redraws at once.
    private void changeList(int list) {
        this.list = list;

        SharedPreferences sharedPref = getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(SHARE_LIST, list);
        editor.apply();

        updateUI();
    }

    @Override
    public void onBackPressed() {
        bKillApp = true;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // One call removes the receiver for both actions it was registered for.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // MainApplication gets this activity on exit, before the superclass runs its destroy step.
        MainApplication.getInstant().exitApp(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        CLog.i(tag, "onResume");
        super.onResume();
        // updateUI already calls updateRecentVideoUI, so the recent strip is rebuilt twice on each
        // resume.
        updateUI();
        updateRecentVideoUI();
    }

    @Override
    public void onClick(View v) {
        // Handles drawer entries and header links by view id; drawer entries close the drawer
        // after or before their action.
        switch (v.getId()) {
            case R.id.tv_more:
                startActivity(new Intent(this, VideosActivity.class));
                break;
            case R.id.tv_more_folder:
                startActivity(new Intent(this, FolderActivity.class));
                break;
            case R.id.ll_sdcard:
                Intent i = new Intent(this, SdcardActivity.class);
                startActivity(i);
                break;
            case R.id.ll_smb:
                Intent i2 = new Intent(this, HostActivity.class);
                startActivity(i2);
                break;
            case R.id.tv_open_magnet:
                showNetworkStreamDialog();
                mDrawerLayout.closeDrawer(Gravity.LEFT);

                break;
            case R.id.tv_enter_code: {
                final EditText etCode = new EditText(this);
                // The code dialog has only an OK button; the entered text is passed on as typed,
                // empty included.
                new AlertDialog.Builder(this).setTitle("Enter code").setView(etCode)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                findUrlByCodeTask(etCode.getText().toString());
                            }
                        }).show();
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                break;
            }
            case R.id.tv_settings:
                // The drawer is closed first and the start is posted to the drawer's message
                // queue, so it runs after this click event has finished.
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                mDrawerLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(BrowserActivityV2.this, SettingActivity.class));
                    }
                });

                break;
            case R.id.tv_history:
                startActivity(new Intent(this, URLHistoryActivity.class));
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                break;
            case R.id.tv_favourite:

                startActivity(new Intent(this, URLFavouriteActivity.class));
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                break;
            case R.id.tv_wifi_transfer:
                startActivity(new Intent(this, WifiTransferActivity.class));
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                break;
            case R.id.tv_phone_memory: {
                Intent i3 = new Intent(this, SdcardActivity.class);
                startActivity(i3);
                mDrawerLayout.closeDrawer(Gravity.LEFT);

                break;

            }
            case R.id.tv_shared_server: {
                Intent i4 = new Intent(this, HostActivity.class);
                startActivity(i4);
                mDrawerLayout.closeDrawer(Gravity.LEFT);

                break;

            }
            // These three entries only close the drawer.
            case R.id.tv_rate_us:
                mDrawerLayout.closeDrawer(Gravity.LEFT);

                break;

            case R.id.tv_more_app:
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                break;
            case R.id.tv_share_app:
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                break;
            case R.id.tv_contact_us:
                AboutUtils.contactUs(this);
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                break;
            case R.id.tv_about:
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                mDrawerLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(BrowserActivityV2.this, AboutActivity.class));
                    }
                });
                break;
            case R.id.iv_more:
                // Opens the per-video menu for the tapped view.
                VideoMenuManager.getInstant().showVideoMenu(this, v);
                break;
        }
    }

    // The dialog opens with the last saved URL from key kLastNetworkStreamURL and puts the cursor at its end. The
    // keyboard request is posted so it runs once the view is attached to the shown dialog.
    private void showNetworkStreamDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Network Stream");
        final View _view = View.inflate(BrowserActivityV2.this, R.layout.dialog_network_stream, null);
        // kLastNetworkStreamURL holds the last network stream url
        String _sLastUrl = PreferenceManager.getDefaultSharedPreferences(this).getString(KeyShared.kLastNetworkStreamURL, null);
        // A null or empty saved URL leaves the field blank.
        if (_sLastUrl != null && _sLastUrl.length() > 0) {
            ((EditText) _view.findViewById(R.id.et_url)).setText(_sLastUrl);
            ((EditText) _view.findViewById(R.id.et_url)).setSelection(_sLastUrl.length());
        }
        // Posting waits until the view is attached before asking for the keyboard.
        _view.post(new Runnable() {
            @Override
            public void run() {
                DisplayUtils.showSoftKeyboard(getApplicationContext(), (EditText) _view.findViewById(R.id.et_url));
            }
        });

        builder.setView(_view);
        builder.setPositiveButton("Open", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String url = ((EditText) _view.findViewById(R.id.et_url)).getText().toString();
                openURL(url);
            }
        });
        // The dialog is created and shown before the editor listener is set; the listener needs
        // this final reference to dismiss it.
        final Dialog dialog = builder.create();

        dialog.show();

        // init listener
        ((EditText) _view.findViewById(R.id.et_url)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Any of these keyboard actions opens the URL. IME_NULL is what an Enter key on a
                // hardware keyboard sends.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_NULL) {
                    String _sQuery = ((EditText) _view.findViewById(R.id.et_url)).getText().toString();
                    openURL(_sQuery);
                    // The keyboard is hidden using the dialog's focused view, before the dismiss
                    // removes it.
                    DisplayUtils.hideSoftKeyboard(getApplicationContext(), dialog.getCurrentFocus());

                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                // Returning false lets the editor also run its default handling for the action.
                return false;
            }
        });
    }

    // An empty string only shows a snackbar. Otherwise the URL is played, added to history titled
    // "Untitled", and saved for the next dialog. Text is not trimmed, so a single space counts as
    // a URL.
    private void openURL(String url) {
        // open url
        if (url.length() > 0) {
            ActivityController.getInstant().playWithLSP(this, url, 3);
            URLHistoryController.sharedInstant().addItem(this, new URLHistoryController.URLItem("Untitled", url));
        } else {
            SnackBarUtils.show(this, "URL is invalid");
        }

        // save last url
        if (url.length() > 0) {
            PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstant()).
                    edit().putString(KeyShared.kLastNetworkStreamURL, url).commit();
        }
    }

    // Resolves an entered code to a stream URL through an HTTP request, then plays it and saves it
    // as the last stream URL.
    private void findUrlByCodeTask(final String code) {
        AsyncTask task = new com.synerex.cyrenex.utils.AsyncTask(this);
        task.setRunImmediately(true);
        // The task shows a spinner progress dialog titled "Get URL" while it runs.
        task.configProcessDialog(ProgressDialog.STYLE_SPINNER, false, true, false, "Get URL");
        task.setOnCompleteTaskListener(new AsyncTask.setOnCompeteTask() {
            @Override
            public void onComplete(int command, Activity controller, Object result) {
                // A null result means the request or the reply failed, and only a snackbar is
                // shown.
                if (result instanceof String) {
                    // Unlike openURL, this path plays through playVideo with mode 2 and adds no
                    // history entry.
                    ActivityController.getInstant().playVideo(BrowserActivityV2.this, (String) result, 2);
                    PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstant()).edit().
                            putString(KeyShared.kLastNetworkStreamURL, (String) result).commit();
                } else {
                    SnackBarUtils.show(BrowserActivityV2.this, "Failed to get URL");
                }
            }
        });
        task.start(null, new AsyncTask.ITask() {
            @Override
            public Object executeTask(Object object) {

                String s;
                try {
                    // The code is URL-encoded so spaces and symbols survive: "a b" becomes "a+b".
                    // String.valueOf turns a null code into "null".
                    s = "http://channels.example/livemedia/channel_v2/get_channel_by_code.php?Code="
                            + URLEncoder.encode(String.valueOf(code), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    s = "http://channels.example/livemedia/channel_v2/get_channel_by_code.php?Code=" + code;
                }
                Object temp = ConnectionManager.connectToServer(s, 30, 30);

                String sJson = null;
                String sUrl = null;
                // An Integer from connectToServer is taken as a failure, and sUrl stays null.
                if (!(temp instanceof Integer)) {
                    sJson = (String) temp;
                    if (sJson != null) {
                        try {
                            JSONObject jObj = new JSONObject(sJson);
                            // Expects a reply like {"Result":"Success","Channel":{"URL":"..."}}; a
                            // missing key throws JSONException, which is printed and leaves sUrl
                            // null.
                            if (jObj.getString("Result").equals("Success")) {
                                JSONObject jChannel = jObj.getJSONObject("Channel");
                                sUrl = jChannel.getString("URL");

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return sUrl;
            }
        });
    }

    private class HandlerEvent {
        public static final int DISMISS_NEW_VIDEO_LAYOUT = 1;
    }

    // Keeps its own list reference; getView and getCount read it, so setItems followed by
    // notifyDataSetChanged changes rows without touching ArrayAdapter's internal list.
    public class AdapterVideos extends ArrayAdapter {

        List objects;

        public AdapterVideos(Context context, List objects) {
            // The resource id is 0 because getView inflates the row layout itself.
            super(context, 0, objects);
            this.objects = objects;
        }

        public void setItems(List objects) {
            this.objects = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled rows are reused, so every field below is set on each call to overwrite
                // the previous item's values.
                convertView = View.inflate(getContext(), R.layout.row_video, null);
            }


            VideoItem item = (VideoItem) objects.get(position);
            convertView.setTag(item);

            // A row without a thumbnail path gets the default icon, so a reused row never keeps
            // another video's image.
            if (item.getThumbPath() != null) {
                ImageUtil.getInstant().loadImage(item.getThumbPath(),
                        (ImageView) convertView.findViewById(R.id.iv_thumb), 0);
            } else {
                ((ImageView) convertView.findViewById(R.id.iv_thumb)).setImageResource(R.drawable.ic_thumb_file);
            }

            ((TextView) convertView.findViewById(R.id.tv_title)).setText(item.getFileName());
            ((TextView) convertView.findViewById(R.id.tv_duration)).setText(item.getDuration());
            ((TextView) convertView.findViewById(R.id.tv_size)).setText(item.getSize());
            // The more button carries the item in its tag so the video menu can tell which video
            // it acts on.
            convertView.findViewById(R.id.iv_more).setTag(item);
            convertView.findViewById(R.id.iv_more).setOnClickListener(onClickMore);
            return convertView;
        }

        @Override
        public int getCount() {
            // A null list, as from getListVideo, gives zero rows.
            return objects == null ? 0 : objects.size();
        }

        View.OnClickListener onClickMore = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoMenuManager.getInstant().showVideoMenu(BrowserActivityV2.this, view);
            }
        };
    }

    // Same pattern as AdapterVideos: its own list reference is swapped by setItems and read by
    // getCount and getView.
    private class AdapterFolder extends ArrayAdapter {

        List objects;

        public AdapterFolder(Context context, List objects) {
            super(context, 0, objects);
            this.objects = objects;
        }

        @Override
        public int getCount() {
            return objects == null ? 0 : objects.size();
        }

        public void setItems(List objects) {
            this.objects = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.row_folder_vertical, null);
            }


            FolderItem item = (FolderItem) objects.get(position);
            // onItemFolderClick reads the FolderItem back from this row tag.
            convertView.setTag(item);
            if (item.getThumbPath() != null) {
                ImageUtil.getInstant().loadImage(item.getThumbPath(),
                        (ImageView) convertView.findViewById(R.id.iv_thumb), 0);
            } else {
                ((ImageView) convertView.findViewById(R.id.iv_thumb)).setImageResource(R.drawable.ic_thumb_file);
            }

            ((TextView) convertView.findViewById(R.id.tv_name)).setText(item.getFolderName());
            ((TextView) convertView.findViewById(R.id.tv_total_video)).setText(item.getTotalVideo() + " videos");
            return convertView;
        }
    }

    // Feeds the horizontal strip; updateRecentVideoUI passes it at most ten items.
    private class AdapterRecentVideo extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<VideoItem> listItem;

        public AdapterRecentVideo(List<VideoItem> listItem) {
            this.listItem = listItem;
        }

        public void setListItem(List<VideoItem> listItem) {
            this.listItem = listItem;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create recent video
            final View _vLayout = View.inflate(getApplicationContext(), R.layout.recent_video_item, null);
            // Each card gets a fixed width from the height_video_recent dimension and fills the
            // strip's height.
            _vLayout.setLayoutParams(new ViewGroup.LayoutParams(getResources().getDimensionPixelSize(R.dimen.height_video_recent),
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the card.
            return new RecyclerView.ViewHolder(_vLayout) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            updateRecentVideoItem(holder.itemView, listItem.get(position));

            // Every card shares onClickVideo, which plays the VideoItem stored in the card's tag.
            holder.itemView.setOnClickListener(onClickVideo);
        }

        @Override
        public int getItemCount() {
            return (listItem != null ? listItem.size() : 0);
        }

        private void updateRecentVideoItem(View videoRow, VideoItem item) {
            videoRow.setTag(item);
            if (item.getThumbPath() != null) {
                ImageUtil.getInstant().loadImage(item.getThumbPath(),
                        (ImageView) videoRow.findViewById(R.id.iv_thumb), 0);
            } else {
                ((ImageView) videoRow.findViewById(R.id.iv_thumb)).setImageResource(R.drawable.ic_thumb_file);
            }
            // The title falls back to the last segment of the video's path, then to an empty
            // string, so setText never receives null.
            String _sTitle = item.getFileName();
            if (_sTitle == null) {
                _sTitle = item.getFileName();
            }
            if (_sTitle == null) {
                _sTitle = StringUtils.getLastBitFromUrl(item.getPath().getPath());
            }
            if (_sTitle == null) {
                _sTitle = "";
            }
            ((TextView) videoRow.findViewById(R.id.tv_title)).setText(_sTitle);
        }
    }
}
