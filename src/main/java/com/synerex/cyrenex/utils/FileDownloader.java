package com.synerex.cyrenex.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Saves the body of a URL to a local file.
 */
public class FileDownloader {

    /**
     * Downloads url into localPath (its folder is made if missing), sending the given request
     * headers (null for none). True only when the server answered 200 and the whole body was saved.
     */
    public static boolean downloadFile(String url, String localPath, Map<String, String> headers) {
        File file = new File(localPath);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if (headers != null) for (Map.Entry<String, String> h : headers.entrySet()) conn.setRequestProperty(h.getKey(), h.getValue());
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
                if (file.getParentFile() != null) file.getParentFile().mkdirs();
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                }
                return true;
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
            return false;
        }
    }
}
