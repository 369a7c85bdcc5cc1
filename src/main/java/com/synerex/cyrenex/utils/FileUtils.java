package com.synerex.cyrenex.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Moves from to to, replacing an existing target: a rename where possible, else a copy and
     * delete (another volume). False when the file could not be moved.
     */
    public static boolean moveFile(File from, File to) {
        to.delete();
        if (from.renameTo(to)) return true;
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        } catch (IOException e) {
            e.printStackTrace();
            to.delete();
            return false;
        }
        return from.delete();
    }
}
