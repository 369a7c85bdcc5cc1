/*
 * Base full-screen player activity. load() turns the launching intent's "VideoPath" and "Type"
 * extras into mediaItem, and the subtitle search, file picking, info panel and playback change all
 * read or update that field, so they expect load() to have set it. Two overlay dialogs (player
 * controls and unlock) and a short-lived notification view sit on top of the player. One Handler
 * schedules the controls' auto-dismiss and the notification's removal, and each runnable is
 * cancelled before it is reposted. A subtitle from the search fragments or the file picker is
 * stored on mediaItem, the VideoManager cache is saved, and controlSubtitle(true) is called; an
 * interstitial ad is loaded at creation and shown on destroy if it is ready.
 */
package com.synerex.cyrenex.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.synerex.cyrenex.controller.History;
import com.synerex.cyrenex.controller.VideoManager;
import com.synerex.cyrenex.core.DefaultSetting;
import com.synerex.cyrenex.core.KeyShared;
import com.synerex.cyrenex.core.MediaItem;
import com.synerex.cyrenex.core.RequestCode;
import com.synerex.cyrenex.core.VideoItem;
import com.synerex.cyrenex.fragment.SubsceneMovieSearchFragment;
import com.synerex.cyrenex.fragment.SubsceneSubtitleFragment;
import com.synerex.cyrenex.fragment.VideoInfoWhenPlayFragment;
import com.synerex.cyrenex.subtitle.MovieItem;
import com.synerex.cyrenex.subtitle.SubtitleFormat;
import com.synerex.cyrenex.subtitle.SubtitleItem;
import com.synerex.cyrenex.subtitle.subscene.SubsceneMovieActivity;
import com.bridalio.utils.CLog;
import com.bridalio.utils.DisplayUtils;
import com.synerex.cyrenex.utils.FFmpegMediaMetadataRetrieverUtils;
import com.synerex.cyrenex.utils.SnackBarUtils;
import com.synerex.cyrenex.utils.Toast;
import com.mxnplayer.android.R;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Timer;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class PlayerActivity extends BaseActivity implements View.OnClickListener,
        SubsceneSubtitleFragment.ISubtitleFragment {
    String tag = PlayerActivity.class.getName();
    /**
     * Cleared in onClick when the unlock icon is tapped; the code here does not read it.
     */
    protected boolean bLocked;
    protected int ID_PLAY_BTN = 0;
    protected int ID_PAUSE_BTN = 1;
    /**
     * Non-null only while a controls dialog exists: its dismiss listener sets this back to null,
     * and showPlayerControl dismisses any existing one before creating a new one.
     */
    protected Dialog dialogPlayerControl;
    /**
     * Holds the unlock dialog while it exists; its dismiss listener resets it to null.
     */
    protected Dialog dialogUnlock;
    /**
     * Cancelled and cleared in dismissPlayerControl, so seekbar updates stop when the controls go
     * away.
     */
    protected Timer timerUpdateSeekbar;
    /**
     * Set by load(): a VideoItem for a local file (type 0), or a plain MediaItem for types 1 and
     * 2; null means nothing could be resolved.
     */
    protected MediaItem mediaItem;
    /**
     * Created with the default constructor during activity construction, so it runs on the main
     * thread's looper; it also carries the two delayed runnables, and all of its work is dropped
     * in onDestroy.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HandleEvent.HIDE_NAVIGATIONBAR:
                    DisplayUtils.hideNavigationBar(PlayerActivity.this);
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Posted 10 seconds after the controls are shown, so they hide on their own when left alone.
     */
    Runnable runDismissPlayerControl = new Runnable() {
        @Override
        public void run() {
            dismissPlayerControl();
        }
    };
    /**
     * Detached from the controls layout when that dialog is dismissed.
     */
    protected View adsView = null;
    protected boolean bShowAds = true;
    /**
     * Posted one second after the latest showNotification call.
     */
    protected Runnable runRemoveNotificationView = new Runnable() {
        @Override
        public void run() {
            removeNotificationView();
        }
    };
    /**
     * Created and loaded in onCreate; onDestroy shows it only if loading has finished by then.
     */
    private InterstitialAd mInterstitialAd;


    /**
     * Codes for the what field of messages sent to handler.
     */
    private class HandleEvent {
        public static final int HIDE_NAVIGATIONBAR = 1;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the navigation bar at once so the player starts in full screen.
        DisplayUtils.hideNavigationBar(this);

        // Loading is asynchronous; onDestroy checks isLoaded() to learn whether it finished.
        mInterstitialAd = new InterstitialAd(this);

        // set the ad unit ID
        mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial_id));

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // Load ads into Interstitial Ads
        mInterstitialAd.loadAd(adRequest);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending runnable and message, so the auto-dismiss and
        // notification removal cannot run after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(tag, "onNewIntent");
        super.onNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        Log.i(tag, "onBackPress");
        super.onBackPressed();


    }

    /**
     * Resolves mediaItem from the intent. Any Type value other than 0, 1 or 2 leaves mediaItem
     * unchanged, which on a first call is null and ends in the error path below.
     */
    protected void load() {
        String url = getIntent().getStringExtra("VideoPath");
        // Without a path there is nothing to play, so the user sees a toast and the activity
        // finishes.
        if (url == null) {
            showRuntimeError("Failed to play this media");
        } else {
            int type = getIntent().getIntExtra("Type", 0);
            CLog.i(tag, "VIdeoPath=" + url + " Type=" + type);
            switch (type) {
                case 0:
                    File _file = new File(url);
                    // If the file does not exist, mediaItem is not set here, so the later null
                    // check reports the error.
                    if (_file.exists()) {
                        //find video info
                        mediaItem = VideoManager.getInstant().getVideoItem(_file.getPath());
                        if (mediaItem == null && new File(getIntent().getStringExtra("VideoPath")).exists()) {
                            FFmpegMediaMetadataRetriever mmr = FFmpegMediaMetadataRetrieverUtils.sharedInstant();
                            mediaItem = VideoItem.loadInfoFromFile(this, _file, mmr);
                            // Only a VideoItem result is registered with VideoManager, given a new
                            // history index and written to the cache; a failed cache write is only
                            // logged and playback goes on.
                            if (mediaItem instanceof VideoItem) {
                                VideoManager.getInstant().addVideo((VideoItem) mediaItem);
                                History.getInstant().saveHistoryIndexOfItem(this, mediaItem.getUrl(),
                                        History.getInstant().getNewHistoryIndex(this));
                                try {
                                    VideoManager.getInstant().saveVideoInfoToCache(this);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    break;
                case 1:
                case 2:
                    // Streams keep their type, and the optional "Name" extra replaces the title.
                    mediaItem = new MediaItem(url, type);
                    if (getIntent().getStringExtra("Name") != null) {
                        mediaItem.setTitle(getIntent().getStringExtra("Name"));
                    }
                    break;
            }

            // Subtitle auto-load applies only to local files with no subtitle yet, and only while
            // preference kShowSubIfAvailable is on (default true). It looks for "<title>.srt" in the video's
            // folder; for example, a title "clip" loads clip.srt next to the video.
            if (mediaItem == null) {
                showRuntimeError("Failed to play this media");
            } else if (mediaItem instanceof VideoItem) {
                if (type == 0) {
                    File _fSub = new File(((VideoItem) mediaItem).getPath().getParentFile(), mediaItem.getTitle() +
                            ".srt");
                    if (mediaItem.getSubtitleItem() == null) {
                        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(KeyShared.kShowSubIfAvailable, DefaultSetting.showSubIfAvailable)) {
                            if (_fSub.exists()) {
                                CLog.i(tag, "load a subtitle in same video folder");
                                // The cache is saved right after the subtitle is attached; if that
                                // write fails it is only logged.
                                mediaItem.setSubtitleItem(SubtitleItem.fromFile(_fSub));
                                try {
                                    VideoManager.getInstant().saveVideoInfoToCache(this);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Always finishes the activity; a null or empty message finishes it without a toast.
     */
    protected void showRuntimeError(String msg) {
        if (msg != null && msg.length() > 0) {
            Toast.show(this, msg, 0);
        }
        finish();
    }

    /**
     * Opens the movie search as its own activity and passes along the current media URL; mediaItem
     * must be set.
     */
    public void searchSubsceneMovie() {
        Intent i = new Intent(this, SubsceneMovieActivity.class);
        i.putExtra("VideoPath", mediaItem.getUrl());
        startActivity(i);
    }

    /**
     * Returns the inflated controls layout so a subclass can wire its buttons, or null if the
     * activity is finishing. Any existing controls dialog is dismissed first, and every call
     * restarts the 10-second auto-dismiss.
     */
    protected View showPlayerControl() {
        RelativeLayout _vLayout = null;
        if (!isFinishing()) {
            if (dialogPlayerControl != null) {
                dismissPlayerControl();
            }
            _vLayout = (RelativeLayout) View.inflate(this, R.layout.layout_player_control, null);

            // The banner in the layout gets a new ad request each time the controls are inflated.
            AdView mAdView = (AdView) _vLayout.findViewById(R.id.adView);


            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            // Start loading the ad.
            mAdView.loadAd(adRequest);

            // A tap on the layout background, away from its child controls, closes the dialog.
            _vLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissPlayerControl();
                }
            });
            dialogPlayerControl = new Dialog(this, R.style.PlayerControl);
            dialogPlayerControl.setCancelable(true);
            // Back is passed to the activity's onBackPressed; returning false keeps the dialog's
            // own default key handling.
            dialogPlayerControl.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        onBackPressed();
                    }
                    return false;
                }
            });
            dialogPlayerControl.setContentView(_vLayout);
            final RelativeLayout controlLayout = _vLayout;
            // On dismiss the navigation bar is hidden again, the ad view is detached, and the
            // field is cleared so the next show builds a fresh dialog.
            dialogPlayerControl.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    DisplayUtils.hideNavigationBar(PlayerActivity.this);
                    if (dialogPlayerControl != null) {
                        if (controlLayout != null) {
                            controlLayout.removeView(adsView);
                        }
                        dialogPlayerControl = null;
                    }
                }
            });
            dialogPlayerControl.show();
            // The pending run is removed before reposting, so repeated shows leave one timer of 10
            // * 1000 ms, that is 10 seconds.
            handler.removeCallbacks(runDismissPlayerControl);
            handler.postDelayed(runDismissPlayerControl, 10 * 1000);
        }
        return _vLayout;
    }

    /**
     * Every step is guarded, so this can be called when no dialog is showing; it also cancels the
     * pending auto-dismiss and stops the seekbar timer.
     */
    protected void dismissPlayerControl() {
        handler.removeCallbacks(runDismissPlayerControl);
        if (dialogPlayerControl != null && dialogPlayerControl.isShowing() && !isFinishing()) {
            dialogPlayerControl.dismiss();
        }
        if (timerUpdateSeekbar != null) {
            timerUpdateSeekbar.cancel();
            timerUpdateSeekbar = null;
        }
    }

    /**
     * Builds a new dialog on each call. The unlock icon goes to onClick, which clears the lock; a
     * tap on the background only closes the dialog and leaves the lock set.
     */
    protected void showUnlockDialog() {
        View _vLayout = View.inflate(this, R.layout.layout_player_unlock, null);
        _vLayout.findViewById(R.id.iv_unlock).setOnClickListener(this);
        _vLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissUnlockDialog();
            }
        });
        dialogUnlock = new Dialog(this, R.style.PlayerControl);
        dialogUnlock.setCancelable(true);
        dialogUnlock.setContentView(_vLayout);
        dialogUnlock.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                DisplayUtils.hideNavigationBar(PlayerActivity.this);
                dialogUnlock = null;
            }
        });
        dialogUnlock.show();
    }

    protected void dismissUnlockDialog() {
        if (dialogUnlock != null && dialogUnlock.isShowing()) {
            dialogUnlock.dismiss();
        }
    }

    /**
     * iv_unlock clears the lock, closes the dialog and shows "Unlocked" for one second; iv_more
     * opens the more-options menu; any other id is ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_unlock:
                bLocked = false;
                dismissUnlockDialog();
                showNotification("Unlocked");
                break;
            case R.id.iv_more:
                showMoreOption(view);
                break;
        }
    }

    /**
     * Only a VideoItem can move to a neighbour, in the direction given by bNext. For streams, or
     * when VideoManager returns null, newItem stays null and the user sees "No more". Otherwise
     * the controls are closed before nextMedia takes over.
     */
    protected void changePlayback(boolean bNext) {
        VideoItem newItem = null;
        if (mediaItem instanceof VideoItem) {
            newItem = VideoManager.getInstant().changeVideo(this, (VideoItem) mediaItem, bNext);
        }
        if (newItem == null) {
            SnackBarUtils.show(this, "No more");
        } else {
            dismissPlayerControl();
            nextMedia(newItem);
        }
    }

    /**
     * Change video
     *
     * @param newItem
     */
    protected void nextMedia(MediaItem newItem) {

    }

    /**
     * Reuses the rl_notification view if it is already attached and brings it to the front;
     * otherwise it inflates the view and adds it at full size to rl_player. Each call resets the
     * one-second removal, so two calls 0.5 s apart keep the view until 1.5 s after the first.
     */
    protected void showNotification(String txt) {
        View _vLayout = findViewById(R.id.rl_notification);
        if (_vLayout == null) {
            _vLayout = View.inflate(this, R.layout.layout_player_notification, null);
            RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.rl_player);
            rootLayout.addView(_vLayout, new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        } else {
            _vLayout.bringToFront();
        }
        ((TextView) _vLayout.findViewById(R.id.tv_info)).setText(txt);
        handler.removeCallbacks(runRemoveNotificationView);
        handler.postDelayed(runRemoveNotificationView, 1000);
    }

    /**
     * Removes the notification view from the player root layout.
     */
    protected void removeNotificationView() {
        ((RelativeLayout) findViewById(R.id.rl_player)).removeView(findViewById(R.id.rl_notification));
    }

    /**
     * An info fragment that is already attached, found by its class-name tag, is updated in place.
     * Otherwise a new one is added over the player with mediaItem in its arguments.
     * commitAllowingStateLoss lets this run even after the state is saved, at the cost of the
     * change being lost if the activity is restored.
     */
    protected void showVideoInfo() {
        Fragment frag = getSupportFragmentManager().findFragmentByTag(VideoInfoWhenPlayFragment.class.getName());
        if (frag instanceof VideoInfoWhenPlayFragment) {
            ((VideoInfoWhenPlayFragment) frag).update(mediaItem);
        } else {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out);
            frag = new VideoInfoWhenPlayFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("MediaItem", mediaItem);
            frag.setArguments(bundle);
            transaction.add(R.id.rl_player, frag, VideoInfoWhenPlayFragment.class.getName()).commitAllowingStateLoss();
        }
    }

    protected void searchSubtitle() {
        showSubsceneMovieSearch();
    }

    /**
     * Closes the controls first. A search fragment that was hidden earlier is shown again with its
     * state kept; otherwise a new one is created, and picking a movie hides it and opens the
     * subtitle list for that movie.
     */
    @Override
    public void showSubsceneMovieSearch() {
        dismissPlayerControl();
        Fragment frag = getSupportFragmentManager().findFragmentByTag(SubsceneMovieSearchFragment.class.getName());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (frag instanceof SubsceneMovieSearchFragment) {
            transaction.show(frag).commitAllowingStateLoss();
        } else {
            frag = SubsceneMovieSearchFragment.getInstant(new SubsceneMovieSearchFragment.ISubsceneMovieSearchFragment() {
                @Override
                public void onItemClick(MovieItem movieItem) {
                    hideSubscenceMovie();
                    showSubsceneSubtitle(movieItem);
                }
            });
            Bundle bundle = new Bundle();
            bundle.putString("VideoPath", mediaItem.getUrl());
            frag.setArguments(bundle);
            transaction.setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out)
                    .add(R.id.rl_player, frag, SubsceneMovieSearchFragment.class.getName()).commitAllowingStateLoss();
        }
    }

    /**
     * Removes both subtitle fragments, which ends the whole search flow.
     */
    @Override
    public void dismissSubtitleFragment() {
        removeSubsceneSubtitle();
        removeSubscenceMovie();
    }

    /**
     * The subtitle is stored before controlSubtitle(true) runs so that the hook can see it. The
     * cache is then saved, and a failure is only logged. Last, both search fragments are removed.
     */
    @Override
    public void loadSubtileCompleted(SubtitleItem subtitleItem) {
        mediaItem.setSubtitleItem(subtitleItem);
        try {
            VideoManager.getInstant().saveVideoInfoToCache(getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }
        controlSubtitle(true);
        removeSubsceneSubtitle();
        removeSubscenceMovie();
    }

    /**
     * Receives true after a subtitle has been attached to mediaItem.
     */
    protected void controlSubtitle(boolean add) {
        //Subclass
    }

    /**
     * Hiding keeps the fragment and its state in the manager, so showSubsceneMovieSearch can show
     * it again instead of building it anew.
     */
    protected void hideSubscenceMovie() {
        Fragment frag = getSupportFragmentManager().findFragmentByTag(SubsceneMovieSearchFragment.class.getName());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (frag instanceof SubsceneMovieSearchFragment) {
            transaction.hide(frag).commitAllowingStateLoss();
        }
    }

    /**
     * Removes the search fragment if it is attached, then hides the navigation bar again.
     */
    protected void removeSubscenceMovie() {
        Fragment frag = getSupportFragmentManager().findFragmentByTag(SubsceneMovieSearchFragment.class.getName());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (frag instanceof SubsceneMovieSearchFragment) {
            transaction.remove(frag).commitAllowingStateLoss();
        }
        DisplayUtils.hideNavigationBar(this);
    }

    /**
     * Adds a new subtitle list fragment on each call, with this activity as the callback that
     * receives loadSubtileCompleted or dismissSubtitleFragment.
     */
    protected void showSubsceneSubtitle(MovieItem movieItem) {
        Fragment frag = SubsceneSubtitleFragment.getInstant(this);
        Bundle bundle = new Bundle();
        bundle.putSerializable("MovieItem", movieItem);
        bundle.putString("VideoPath", mediaItem.getUrl());
        frag.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().add(R.id.rl_player, frag,
                SubsceneSubtitleFragment.class.getName()).commitAllowingStateLoss();
    }

    /**
     * Removes the subtitle list if it is attached and hides the navigation bar either way.
     */
    protected void removeSubsceneSubtitle() {
        Fragment frag = getSupportFragmentManager().findFragmentByTag(SubsceneSubtitleFragment.class.getName());
        if (frag instanceof SubsceneSubtitleFragment) {
            getSupportFragmentManager().beginTransaction().remove(frag).commitAllowingStateLoss();
        }
        DisplayUtils.hideNavigationBar(this);
    }

    /**
     * Prefers an OpenIntents file picker when one resolves; otherwise falls back to
     * ACTION_GET_CONTENT for any type. Request code OPEN_SUB must match onActivityResult.
     */
    protected void findSubtitleFromSdcard() {
        Intent intent = new Intent("org.openintents.action.PICK_FILE");
        File file = new File(Environment.getExternalStorageDirectory().getPath());
        // The picker starts at the root of external storage.
        intent.setData(Uri.fromFile(file));
        intent.putExtra("org.openintents.extra.TITLE", "Select subtitle file");
        intent.putExtra("org.openintents.extra.BUTTON_TEXT", getString(R.string.open));
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // A non-empty list means some activity can handle the pick action, so it is started;
        // otherwise the generic content chooser is used.
        if (list.size() > 0) {
            startActivityForResult(intent, RequestCode.OPEN_SUB);
        } else {
            Intent intent2 = new Intent(Intent.ACTION_GET_CONTENT);
            intent2.setType("*/*");
            intent2.addCategory(Intent.CATEGORY_OPENABLE);
            // The generic chooser can also be missing, so that case is caught and reported with a
            // short toast.
            try {
                startActivityForResult(intent2, RequestCode.OPEN_SUB);
            } catch (ActivityNotFoundException ex) {
                Log.i(tag, "No file picker found on system");
                android.widget.Toast.makeText(this, "No file picker was found on the system", android.widget.Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only results for request OPEN_SUB that carry a URI are handled. A file is accepted only if its
     * resolved path ends, case-insensitively, with a supported subtitle extension. An unresolved
     * path is reported as unsupported.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCode.OPEN_SUB && data != null && data.getData() != null) {
            String uri = null;
            try {
                // Any result for which getPathOfUri returns null is rejected below as unsupported.
                uri = getPathOfUri(this, data.getData());
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            boolean _bAccept = false;
            if (uri != null) {
                // Only the path is lowercased before the check, so entries in supported must be
                // lowercase to match: "/a/Movie.SRT" matches ".srt".
                for (String _extension : SubtitleFormat.supported) {
                    if (uri.toLowerCase().endsWith(_extension)) {
                        _bAccept = true;
                        break;
                    }
                }
            }
            if (_bAccept) {
                CLog.i(tag, "picker sub file:" + uri);
                // The subtitle is attached and shown before the cache is saved; a failed save is
                // ignored without a message.
                mediaItem.setSubtitleItem(new SubtitleItem(new File(uri)));
                controlSubtitle(true);
                try {
                    VideoManager.getInstant().saveVideoInfoToCache(this);
                } catch (IOException e) {
                }
            } else {
                SnackBarUtils.show(this, "This subtitle file is unsupported");
            }
        }
    }

    /**
     * For a content URI, returns the DATA column of the first row; a null cursor, a missing column
     * or an empty result falls through to null. For a file URI, returns its path. Any other scheme
     * gives null.
     */
    private String getPathOfUri(Context context, Uri uri) throws URISyntaxException {
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {
                    MediaStore.Images.Media.DATA
            };
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver()
                        .query(uri, projection, null, null, null);
                // getColumnIndexOrThrow throws when the provider has no such column; the catch
                // below swallows it, and the method returns null.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
            } finally {
                // The cursor is closed on every path, including the early return from the first
                // row.
                if (cursor != null)
                    cursor.close();
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        return null;
    }

    /**
     * Each menu action returns true to consume the click. Properties closes the controls first so
     * that the info panel is not covered by the dialog.
     */
    private void showMoreOption(View anchor) {
        PopupMenu _menuSub = new PopupMenu(this, anchor);
        _menuSub.getMenuInflater().inflate(R.menu.menu_more, _menuSub.getMenu());
        _menuSub.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.find_sub:
                        searchSubtitle();
                        break;
                    case R.id.add_subtitle:
                        findSubtitleFromSdcard();
                        break;
                    case R.id.properties:
                        dismissPlayerControl();
                        showVideoInfo();
                        break;
                }
                return true;
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            _menuSub.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                }
            });
        }

        _menuSub.show();
    }

    /**
     * Offers the same two subtitle actions as the more-options menu, without the properties entry.
     */
    protected void showSubtitlesOption(View anchor) {
        PopupMenu _menuSub = new PopupMenu(this, anchor);
        _menuSub.getMenuInflater().inflate(R.menu.subtitle_chooser, _menuSub.getMenu());
        _menuSub.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.find_sub:
                        searchSubtitle();
                        break;
                    case R.id.add_subtitle:
                        findSubtitleFromSdcard();
                        break;
                }
                return true;
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            _menuSub.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                }
            });
        }

        _menuSub.show();
    }

    /**
     * Resolves the string resource and shows it through the String overload.
     */
    protected void showToast(int messageId) {
        showToast(getString(messageId));
    }

    /**
     * Uses the application context and a long duration.
     */
    protected void showToast(String message) {
        Context context = getApplicationContext();
        int duration = android.widget.Toast.LENGTH_LONG;

        android.widget.Toast.makeText(context, message, duration).show();
    }

}
