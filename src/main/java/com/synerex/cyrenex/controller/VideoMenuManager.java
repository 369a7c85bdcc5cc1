/*
 * Drives the actions of a video's popup menu: show info, search subtitles, rename and delete. The
 * video comes from the tag of the clicked view. If its file no longer exists, it is dropped from
 * VideoManager and no menu appears. Rename and delete change the file on disk first. Only when
 * that succeeds do they update VideoManager or History and send the same local "UPDATE_VIDEO"
 * broadcast that VideoManager sends.
 */
package com.synerex.cyrenex.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.synerex.cyrenex.activity.VideoInfoActivity;
import com.synerex.cyrenex.core.VideoItem;
import com.synerex.cyrenex.subtitle.subscene.SubsceneMovieActivity;
import com.synerex.cyrenex.utils.SnackBarUtils;
import com.synerex.cyrenex.utils.StringUtils;
import com.mxnplayer.android.R;

import java.io.File;

public class VideoMenuManager {

    private static VideoMenuManager instant;

    public static VideoMenuManager getInstant() {
        if (instant == null) {
            instant = new VideoMenuManager();
        }
        return instant;
    }

    /**
     * Passes the file path under the "VideoPath" extra. searchSub below uses the same extra name.
     */
    public void openInfo(final Activity from, VideoItem videoItem) {
        Intent i = new Intent(from, VideoInfoActivity.class);
        i.putExtra("VideoPath", videoItem.getPath().getPath());
        from.startActivity(i);
    }

    public void searchSub(final Activity from, VideoItem videoItem) {
        Intent i = new Intent(from, SubsceneMovieActivity.class);
        i.putExtra("VideoPath", videoItem.getPath().getPath());
        from.startActivity(i);
    }

    /**
     * The file is deleted first. On success the item is removed from VideoManager, which rewrites
     * its cache. On failure the list is left as it was.
     */
    private void deleteVideo(final Activity from, final VideoItem videoItem) {
        boolean _result = videoItem.getPath().delete();

        if (_result) {
            VideoManager.getInstant().deleteVideo(from, videoItem);
            SnackBarUtils.show(from, "Delete successfully");
            LocalBroadcastManager.getInstance(from).sendBroadcast(new Intent("UPDATE_VIDEO"));
        } else {
            SnackBarUtils.show(from, "Failed to delete this video");
        }
    }

    /**
     * Keeps the folder and appends "." plus the extension StringUtils.extension derives from the
     * URL. If that extension is mp4, newName "holiday" becomes holiday.mp4.
     */
    private void renameVideo(final Activity from, final VideoItem videoItem, String newName) {
        File newFile = new File(videoItem.getPath().getParentFile(),
                newName + "." + StringUtils.extension(videoItem.getUrl()));
        boolean _result = videoItem.getPath().renameTo(newFile);

        if (_result) {
            // Title and file name are both set to the full new name, extension included.
            videoItem.setPath(newFile);
            videoItem.setTitle(newFile.getName());
            videoItem.setFileName(newFile.getName());

            // The item's history index is saved under the new path, because History entries are
            // keyed by path.
            History.getInstant().saveHistoryIndexOfItem(from, newFile.getPath(), videoItem.getHistoryIndex());

            SnackBarUtils.show(from, "Rename successfully");
            LocalBroadcastManager.getInstance(from).sendBroadcast(new Intent("UPDATE_VIDEO"));
        } else {
            SnackBarUtils.show(from, "Failed to rename this video");
        }
    }

    public void showVideoMenu(final Activity from, View view) {
        // The view's tag must hold the VideoItem this menu acts on.
        final VideoItem videoItem = (VideoItem) view.getTag();

        // A stale entry whose file is gone is removed and reported instead of opening the menu.
        if (!videoItem.getPath().exists()) {
            VideoManager.getInstant().deleteVideo(from, videoItem);
            SnackBarUtils.show(from, "This video is invalid. Delete it");
            LocalBroadcastManager.getInstance(from).sendBroadcast(new Intent("UPDATE_VIDEO"));
            return;
        }

        PopupMenu menu = new PopupMenu(from, view);
        menu.inflate(R.menu.menu_video);

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_video_info:
                        openInfo(from, videoItem);
                        break;
                    case R.id.menu_video_search_sub:
                        searchSub(from, videoItem);
                        break;
                    case R.id.menu_video_rename: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(from);
                        builder.setTitle(videoItem.getTitle());
                        final View _view = View.inflate(from, R.layout.dialog_rename_video, null);
                        builder.setView(_view);
                        builder.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                String newName = ((EditText) _view.findViewById(R.id.et_name)).getText().toString();
                                // Rejects an empty name or one equal to the current title, and
                                // leaves the file unchanged.
                                if (newName.equals(videoItem.getTitle()) || newName.length() == 0) {
                                    SnackBarUtils.show(from, "New name is invalid");
                                } else {
                                    renameVideo(from, videoItem, newName);
                                }
                            }
                        });
                        builder.setNegativeButton("Cancel", null);

                        Dialog dialog = builder.create();
                        dialog.show();

                        ((EditText) dialog.findViewById(R.id.et_name)).setText(videoItem.getTitle());
                        ((EditText) dialog.findViewById(R.id.et_name)).setSelection(videoItem.getTitle().length());
                    }
                    break;

                    case R.id.menu_video_delete: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(from);
                        builder.setTitle("Delete");
                        // The file is removed only after this confirmation, through the Delete
                        // button.
                        builder.setMessage("Are you sure to delete \" " + videoItem.getTitle() + " \" permanently?\nCould not undo this operation");
                        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                deleteVideo(from, videoItem);
                            }
                        });
                        builder.setNegativeButton("Cancel", null);

                        builder.create().show();
                    }
                    break;
                }
                // Returns true for every menu item, marking the click as handled.
                return true;
            }
        });
        menu.show();
    }
}
