/*
 * Runs a NanoHTTPD server on the loopback address that maps request paths to the SmbFiles
 * registered by setStreamSrc. The map is replaced on every call and guarded by its own lock,
 * because serve runs on server threads. serve answers a single byte range with 206 and
 * Content-Range. It opens a fresh SMB stream, skips it to the start offset and sends exactly the
 * requested length.
 */
package com.test.smbstreamer.nanohttp;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

/**
 * Serves SMB files over local HTTP, at http://127.0.0.1:7871/<path of the file on its server>,
 * with byte ranges, so that a player can open them as a URL.
 */
public class Streamer extends NanoHTTPD {
    public static final int PORT = 7871;
    /**
     * There is one server for the process, created on the first getInstance, so the port is bound
     * only once.
     */
    private static Streamer instance;
    /**
     * Keys are the path forms built by pathOf, and they must equal the URI path a request carries.
     */
    private final Map<String, SmbFile> files = new HashMap<String, SmbFile>();

    private Streamer() {
        super("127.0.0.1", PORT);
    }

    public static synchronized Streamer getInstance() {
        if (instance == null)
            instance = new Streamer();
        return instance;
    }

    /**
     * Serves file (and extraFiles, e.g. subtitles, when not null) instead of what was served
     * before, starting the server if it is not running.
     */
    public void setStreamSrc(SmbFile file, List<SmbFile> extraFiles) {
        synchronized (files) {
            files.clear();
            files.put(pathOf(file), file);
            if (extraFiles != null)
                for (SmbFile extra : extraFiles)
                    files.put(pathOf(extra), extra);
        }
        if (!isAlive()) {
            try {
                // The second argument asks NanoHTTPD for daemon threads.
                start(SOCKET_READ_TIMEOUT, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String pathOf(SmbFile file) {
        return new File(Uri.parse(file.getPath()).getPath()).getAbsolutePath();
    }

    @Override
    public Response serve(IHTTPSession session) {
        SmbFile file;
        synchronized (files) {
            file = files.get(session.getUri());
        }
        if (file == null)
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        try {
            long length = file.length();
            long start = 0;
            long end = length - 1;
            String range = session.getHeaders().get("range");
            if (range != null && range.startsWith("bytes=")) {
                String[] bounds = range.substring(6).split("-", -1);
                // For a file of 1000 bytes, "bytes=-100" gives start 900 and end 999.
                if (bounds[0].isEmpty()) { // "bytes=-N": the last N bytes
                    start = Math.max(0, length - Long.parseLong(bounds[1]));
                } else {
                    // An open end such as "bytes=500-" keeps end at length - 1, and an end beyond
                    // the file is clipped to it.
                    start = Long.parseLong(bounds[0]);
                    if (!bounds[1].isEmpty())
                        end = Math.min(end, Long.parseLong(bounds[1]));
                }
                if (start > end) {
                    Response response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                    response.addHeader("Content-Range", "bytes */" + length);
                    return response;
                }
            }
            // a stream of its own SmbFile: streams of one SmbFile share (and close) one handle
            InputStream in = new SmbFileInputStream(new SmbFile(file.getPath(), (NtlmPasswordAuthentication) file.getPrincipal()));
            // Moves to the first requested byte; the response then sends end - start + 1 bytes,
            // for example 100 for "bytes=900-999".
            in.skip(start);
            // Without a Range header the whole file goes out as 200, and with one as 206 with
            // Content-Range.
            Response response = newFixedLengthResponse(range == null ? Response.Status.OK : Response.Status.PARTIAL_CONTENT,
                    getMimeTypeForFile(session.getUri()), in, end - start + 1);
            response.addHeader("Accept-Ranges", "bytes");
            if (range != null)
                response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
            return response;
        } catch (IOException | NumberFormatException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }
}
