/*
 * Builds paths under the external storage root and, when the class is first loaded, creates the
 * subtitle and thumbnail cache folders if they are not already directories.
 */
package com.synerex.cyrenex.controller;

import android.os.Environment;

import java.io.File;

public class AppFolder {
    public static String PATH_INTERNAL_SDCARD = Environment.getExternalStorageDirectory().getPath();
    public static String PATH_APP_FOLDER = PATH_INTERNAL_SDCARD + "/data/com.mxnplayer.android";
    public static String PATH_SUBTITLE_CACHE = PATH_APP_FOLDER + "/subtitle/";
    public static String PATH_THUMB_CACHE;
    static {
        File _f = new File(PATH_SUBTITLE_CACHE);
        if (!_f.isDirectory()) {
            _f.mkdirs();
        }
        PATH_THUMB_CACHE = PATH_APP_FOLDER + "/thumb/";
        _f = new File(PATH_THUMB_CACHE);
        if (!_f.isDirectory()) {
            _f.mkdirs();
        }
    }
}
