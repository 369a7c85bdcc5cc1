/*
 * Routes UI requests to screens: it opens folder, file and SMB browsers and picks a player
 * activity for each video. Playback goes through playVideo(MediaItem). It drops a missing local
 * video, or else stamps the item with a fresh index from History and passes its URL and type to
 * the EXO or LSP player. Player screens start for a result with RequestCode.PLAY_CODE.
 */
package com.synerex.cyrenex.controller;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.synerex.cyrenex.activity.EXOPlayerActivity;
import com.synerex.cyrenex.activity.FileActivity;
import com.synerex.cyrenex.activity.LiveStreamPlayerActivity;
import com.synerex.cyrenex.activity.SmbFileActivity;
import com.synerex.cyrenex.activity.VideosActivity;
import com.synerex.cyrenex.core.FolderItem;
import com.synerex.cyrenex.core.MediaItem;
import com.synerex.cyrenex.core.RequestCode;
import com.synerex.cyrenex.core.VideoItem;
import com.synerex.cyrenex.utils.SnackBarUtils;

import java.io.File;

import jcifs.smb.SmbFile;

public class ActivityController {
    private static ActivityController instant;

    /**
     * Created lazily on first call and then shared by all callers.
     */
    public static ActivityController getInstant() {
        if (instant == null) {
            instant = new ActivityController();
        }
        return instant;
    }

    public void showVideoOfFolder(Activity activity, FolderItem folderItem) {
        // Takes the next global history index and stores it under the folder path before opening
        // the list, so this folder's saved index is the newest one issued.
        History.getInstant().saveHistoryIndexOfItem(activity, folderItem.getPath().getPath(), History.getInstant().getNewHistoryIndex(activity));
        Intent i = new Intent(activity, VideosActivity.class);
        i.putExtra("FolderItem", folderItem);
        activity.startActivity(i);
    }

    public void openFileActivity(Activity activity, File folder) {
        Intent i = new Intent(activity, FileActivity.class);
        i.putExtra("File", folder);
        activity.startActivity(i);
    }

    public void playVideo(Activity activity, File path) {
        playVideo(activity, path.getPath(), 0);
    }

    public void playVideo(Activity activity, MediaItem mediaItem) {
        // Only a local item (type 0) that is a VideoItem is checked on disk; a missing file is
        // removed through VideoManager and an UPDATE_VIDEO intent is sent through
        // LocalBroadcastManager.
        if (mediaItem.getType() == 0
                && mediaItem instanceof VideoItem
                && !((VideoItem)mediaItem).getPath().exists()
                ) {
            VideoManager.getInstant().deleteVideo(activity, (VideoItem) mediaItem);
            SnackBarUtils.show(activity, "This video is invalid. Delete it");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("UPDATE_VIDEO"));
        } else {
            long index = History.getInstant().getNewHistoryIndex(activity);
            mediaItem.setHistoryIndex(index);
            History.getInstant().saveHistoryIndexOfItem(activity, mediaItem.getUrl(), index);
            String audioCocdec = mediaItem.getAudioCodec();
            // AC3 or DTS audio, in any letter case, always goes to the LSP player even for type 0;
            // a null codec falls through to the type-based choice.
            if (audioCocdec != null
                    && (audioCocdec.equalsIgnoreCase("ac3") || audioCocdec.equalsIgnoreCase("dts"))) {
                playWithLSP(activity, mediaItem.getUrl(), mediaItem.getType());
            } else {
                playVideo(activity, mediaItem.getUrl(), mediaItem.getType());
            }
        }

    }

    public void playWithEXO(Activity activity, String url, int type) {
        Intent intent = new Intent(activity, EXOPlayerActivity.class);
        intent.putExtra("VideoPath", url);
        intent.putExtra("Type", type);
        activity.startActivityForResult(intent, RequestCode.PLAY_CODE);
    }

    public void playWithLSP(Activity activity, String url, int type) {
        Intent intent = new Intent(activity, LiveStreamPlayerActivity.class);
        intent.putExtra("VideoPath", url);
        // Type 3 adds the two flag extras and is then sent to the player as type 2.
        if (type == 3) {
            intent.putExtra("ShowAddFavouriteDialog", 1);
            intent.putExtra("ShowInterstitialAds", 1);
            type = 2;
        }
        intent.putExtra("Type", type);
        activity.startActivityForResult(intent, RequestCode.PLAY_CODE);
    }

    public void playVideo(Activity activity, String url, int type) {
        // Type 0 goes to EXO; every other type, such as 2 or 3, goes to LSP.
        if (type == 0) {
            playWithEXO(activity, url, type);
        } else {
            playWithLSP(activity, url, type);
        }
    }

    public void openSmbFileActivity(Activity activity, SmbFile folder) {
        Intent intent = new Intent(activity, SmbFileActivity.class);
        // The folder is passed through a static field on SmbFileActivity, not as an Intent extra,
        // so it is set before the launch.
        SmbFileActivity.rootSmbFile = folder;
        activity.startActivity(intent);
    }
}
