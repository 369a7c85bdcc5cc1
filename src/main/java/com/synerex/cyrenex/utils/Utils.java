package com.synerex.cyrenex.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {

    /**
     * Unpacks every entry of the zip file into folder (which ends with a separator), keeping the
     * entries' sub-folders. False when the file is missing or not a readable zip.
     */
    public static boolean unpackZip(String folder, String zip) {
        boolean any = false;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; any = true) {
                File file = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return any;
    }

    /**
     * Makes the decoded text of a link opened from a web page (BROWSABLE) into the URL to play:
     * the spaces a page leaves around it are dropped; spaces inside stay, as they separate the
     * parameters of a decrypt link.
     */
    public static String remakeUrl(String url) {
        return url.trim();
    }
}
