/*
 * Sets up the app process and runs its background video scans. At start it installs multidex,
 * turns on Crashlytics, loads the playback library and reads the cached URL history and
 * favourites. Through the activity lifecycle callbacks it keeps track of the most recently resumed
 * activity. Two background tasks, an incremental scan and a full disk scan, feed their results
 * into VideoManager. Both finish the same way: they save the video cache, send a local
 * FETCH_VIDEO_DONE broadcast and show a snackbar on the tracked activity. exitApp saves state,
 * stops streaming and can end the process.
 */
package com.synerex.cyrenex.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;
import com.bridalio.engine.PlayEngine;
import com.synerex.cyrenex.controller.URLFavouriteController;
import com.synerex.cyrenex.controller.URLHistoryController;
import com.synerex.cyrenex.controller.VideoManager;
import com.synerex.cyrenex.core.KeyShared;
import com.synerex.cyrenex.core.VideoItem;
import com.synerex.cyrenex.utils.AsyncTask;
import com.bridalio.utils.CLog;
import com.synerex.cyrenex.utils.FFmpegMediaMetadataRetrieverUtils;
import com.synerex.cyrenex.utils.SnackBarUtils;
import com.test.smbstreamer.nanohttp.Streamer;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class MainApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
    /**
     * Static self-reference assigned in onCreate; getInstant returns null until then.
     */
    private static MainApplication instant;
    /**
     * Holds the last resumed activity until that activity is destroyed.
     */
    private static Activity activity;
    String tag = MainApplication.class.getSimpleName();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so the secondary dex files are loadable before onCreate
        // runs any code from them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instant = this;
        // Lifecycle callbacks exist only from API 14; on older devices the tracked activity stays
        // null, so no snackbar is ever shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            registerActivityLifecycleCallbacks(this);
        }

        Fabric.with(this, new Crashlytics());

        PlayEngine.loadLib();
        // Each cache is loaded on its own, so malformed history still lets the favourites load.
        try {
            URLHistoryController.sharedInstant().loadCache(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            URLFavouriteController.sharedInstant().loadCache(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void exitApp(Activity from) {

        // commit writes synchronously, so the flag is stored before the process may be killed
        // further down.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(KeyShared.kFirstStartup, false).commit();

        try {
            VideoManager.getInstant().saveVideoInfoToCache(this);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The streamer and the metadata retriever are released before the optional kill, so they
        // are freed on both exit paths.
        Streamer.getInstance().stop();
        FFmpegMediaMetadataRetrieverUtils.release();

        // Kill the whole process when the browser screen asks for it
        if (from instanceof BrowserActivityV2 && ((BrowserActivityV2) from).bKillApp) {
            int pid = android.os.Process.myPid();
            android.os.Process.killProcess(pid);
        }
    }

    public static MainApplication getInstant() {
        return instant;
    }

    AsyncTask taskGetNewVideoInOldFolder;

    /**
     * Any earlier task of this kind is cancelled before a new one replaces it, so the field always
     * refers to the latest incremental scan.
     */
    public void getNewVideoInOldFolderTask() {
        if (taskGetNewVideoInOldFolder != null)
            taskGetNewVideoInOldFolder.cancel(true);

        taskGetNewVideoInOldFolder = new AsyncTask(this);
        taskGetNewVideoInOldFolder.setRunImmediately(true);
        taskGetNewVideoInOldFolder.setOnCompleteTaskListener(new AsyncTask.setOnCompeteTask() {
            @Override
            public void onComplete(int command, Activity controller, Object result) {
                if (result instanceof ArrayList<?>) {
                    // The found items are appended to VideoManager's existing list, unlike the
                    // full scan, which replaces the list.
                    ArrayList<VideoItem> _listVideo = (ArrayList<VideoItem>) result;
                    VideoManager.getInstant().addListVideo(_listVideo);
                    onGetVideoDone(_listVideo);
                }
            }
        });
        taskGetNewVideoInOldFolder.start(null, new AsyncTask.ITask() {
            @Override
            public Object executeTask(Object param) {
                return VideoManager.getInstant().getNewVideoInOldFolder(MainApplication.this);
            }
        });
    }

    /**
     * Shared completion step for both scans; it runs only when the task result is an ArrayList.
     */
    private void onGetVideoDone(ArrayList<VideoItem> _listVideo) {
        try {
            VideoManager.getInstant().saveVideoInfoToCache(this);
        } catch (IOException e) {
            e.printStackTrace();
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("FETCH_VIDEO_DONE"));

        // The snackbar needs a non-empty result and a resumed activity that has not been
        // destroyed; for example, a scan that returns 3 items shows a count of 3, and an empty
        // scan only saves and broadcasts.
        if (!_listVideo.isEmpty() && activity != null) {
            SnackBarUtils.show(activity, _listVideo.size() + " new videos was found");
        }
    }

    AsyncTask taskRefreshAllVideo;

    /**
     * Same cancel-and-replace pattern as the incremental scan, but this task fetches every video
     * on disk.
     */
    public void getAllVideoInDiskTask() {
        if (taskRefreshAllVideo != null)
            taskRefreshAllVideo.cancel(true);
        taskRefreshAllVideo = new AsyncTask(this);
        taskRefreshAllVideo.setRunImmediately(true);
        taskRefreshAllVideo.setOnCompleteTaskListener(new AsyncTask.setOnCompeteTask() {
            @Override
            public void onComplete(int command, Activity controller, Object result) {
                if (result instanceof ArrayList<?>) {
                    ArrayList<VideoItem> _listVideo = (ArrayList<VideoItem>) result;
                    // Replaces VideoManager's whole list with the fresh scan result.
                    VideoManager.getInstant().setListVideo(_listVideo);
                    onGetVideoDone(_listVideo);
                }
            }
        });

        taskRefreshAllVideo.start(null, new AsyncTask.ITask() {
            @Override
            public Object executeTask(Object param) {
                return VideoManager.getInstant().fetchAllVideoInDisk(MainApplication.this);
            }
        });
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity instanceof BrowserActivityV2) {
            // The ads SDK is initialised each time a BrowserActivityV2 is created, not once per
            // process.
            MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        CLog.i(tag, "onActivityResumed");
        // The last resumed activity becomes the target for scan snackbars.
        MainApplication.activity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Compared by identity, so destroying an older activity does not clear a newer one that
        // has already resumed.
        if (MainApplication.activity == activity)
            MainApplication.activity = null;
    }
}
