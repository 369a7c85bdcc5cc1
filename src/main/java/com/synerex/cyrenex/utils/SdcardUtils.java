package com.synerex.cyrenex.utils;

import android.os.Environment;

import java.io.File;
import java.util.HashSet;

/**
 * Storage roots for the file browser, and folder removal.
 */
public class SdcardUtils {
    /** Usual paths of a removable card; SdcardActivity lists those that exist. */
    public static final String[] arrayStorage = new String[]{"/storage/sdcard1", "/storage/extSdCard",
            "/storage/external_SD", "/mnt/extSdCard", "/mnt/external_sd", "/mnt/sdcard/external_sd"};

    /** Mounted external storage roots: the primary one and those named in SECONDARY_STORAGE. */
    public static HashSet<String> getExternalMounts() {
        HashSet<String> result = new HashSet<>();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            result.add(Environment.getExternalStorageDirectory().getPath());
        }
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (secondary != null) {
            for (String path : secondary.split(":")) {
                if (new File(path).isDirectory()) {
                    result.add(path);
                }
            }
        }
        return result;
    }

    /** Total size in bytes of the volume holding path; 0 if it cannot be measured. */
    public static double getEntireCapabilitySdcard(String path) {
        return new File(path).getTotalSpace();
    }

    /** Deletes a file or a folder with everything in it. */
    public static boolean removeFolder(File folder) {
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                removeFolder(child);
            }
        }
        return folder.delete();
    }
}
