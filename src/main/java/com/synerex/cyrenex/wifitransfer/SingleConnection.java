/*
 * Handles one HTTP request on an accepted socket. It reads the request line and headers, and for a
 * POST it streams the multipart body straight into files in the folder, scanning byte by byte for
 * the boundary. Whatever the method, the answer is the upload page headed by a status message,
 * sent with Content-Length and Connection: close, and then the socket is closed. Progress and each
 * finished or failed file are reported to the delegate.
 */
package com.synerex.cyrenex.wifitransfer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One browser connection: GET gets the upload page, POST (multipart/form-data) stores each
 * uploaded file in the folder and answers with the page again.
 */
public class SingleConnection implements Runnable {
    public interface WifiTransferDelegate {
        /** file is deleted (does not exist) when its transfer failed. */
        void uploadComplete(File file, String errorMes);

        /** errorMes is null when the server started. */
        void onConnectionDone(String errorMes);

        void updateIpAddress(String ip);

        /** The server stopped. */
        void onConnectionFinish();

        void updateStatus(String mes);
    }

    /**
     * Takes the quoted filename from a part's Content-Disposition header; plain form fields carry
     * none.
     */
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private final Socket socket;
    private final File folder;
    private final WifiTransferDelegate delegate;

    public SingleConnection(Socket socket, File folder, WifiTransferDelegate delegate) {
        this.socket = socket;
        this.folder = folder;
        this.delegate = delegate;
    }

    @Override
    public void run() {
        // Closing s on exit ends the connection, as the Connection: close header announces.
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String request = readLine(in);
            Map<String, String> headers = new HashMap<String, String>();
            // A blank line ends the headers; names are lower-cased so the lookups below can use
            // "expect", "content-type" and "content-length".
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                int colon = line.indexOf(':');
                if (colon > 0)
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
            String message = "Choose video files to send to the device";
            if (request.startsWith("POST")) {
                // A client that sent Expect: 100-continue waits for this interim reply before it
                // sends the body.
                if ("100-continue".equalsIgnoreCase(headers.get("expect")))
                    s.getOutputStream().write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                message = receive(in, headers);
            }
            byte[] page = ("<html><head><meta charset=\"utf-8\"><title>Wi-Fi transfer</title></head><body><h3>" + message
                    + "</h3><form method=\"post\" enctype=\"multipart/form-data\"><input type=\"file\" name=\"file\" multiple>"
                    + "<input type=\"submit\" value=\"Upload\"></form></body></html>").getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + page.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(page);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Stores the files of a multipart body; returns the message for the page. */
    private String receive(InputStream in, Map<String, String> headers) throws IOException {
        String type = headers.get("content-type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0)
            return "Nothing received";
        // Each part ends with CR LF, two dashes and the boundary, so matching that whole sequence
        // keeps the CR LF before it out of the file; 9 is the length of "boundary=", and quotes
        // around the value are removed.
        byte[] boundary = ("\r\n--" + type.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        // Used only for the percent; it is at least 1, so a missing or zero length cannot cause a
        // division by zero.
        long total = Math.max(1, Long.parseLong(headers.containsKey("content-length") ? headers.get("content-length") : "0"));
        long read = 0;
        int count = 0;
        // The body opens with the boundary without a leading CR LF, so it is consumed as a line.
        readLine(in); // the first boundary
        do {
            String name = null;
            // Reads part headers up to the blank line; backslashes become slashes before the last
            // segment is taken, so a name like C:\v\a.mp4 gives a.mp4.
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                Matcher m = FILE_NAME.matcher(line);
                if (m.find() && !m.group(1).isEmpty())
                    name = new File(m.group(1).replace('\\', '/')).getName();
            }
            File file = name == null ? null : new File(folder, name);
            // A part without a file name is read into memory and thrown away.
            try (OutputStream out = file == null ? new ByteArrayOutputStream() : new BufferedOutputStream(new FileOutputStream(file))) {
                if (file != null)
                    delegate.updateStatus("Receiving " + name);
                int matched = 0;
                while (matched < boundary.length) {
                    int c = in.read();
                    if (c < 0)
                        throw new EOFException("Transfer broken");
                    // Reports once per 1 MiB of body read: with 10485760 bytes announced, the
                    // first report says 10%.
                    if (file != null && ++read % (1 << 20) == 0)
                        delegate.updateStatus("Receiving " + name + ": " + Math.min(100, read * 100 / total) + "%");
                    // Bytes that match the boundary so far are held back instead of being written.
                    if (c == boundary[matched]) {
                        matched++;
                        continue;
                    }
                    // On a mismatch the held-back prefix was data after all and is written; the
                    // breaking byte starts a new match only if it equals the first boundary byte,
                    // CR, and is otherwise written as data.
                    out.write(boundary, 0, matched);
                    matched = c == boundary[0] ? 1 : 0;
                    if (matched == 0)
                        out.write(c);
                }
            } catch (IOException e) {
                // The failed file is deleted before the delegate is told, and the rest of the body
                // is left unread.
                if (file != null) {
                    file.delete();
                    delegate.uploadComplete(file, e.getMessage());
                }
                return "File transfer error";
            }
            if (file != null) {
                count++;
                delegate.uploadComplete(file, null);
            }
        } while (!readLine(in).startsWith("--")); // "--" after the boundary ends the body
        // Reached after the closing boundary; parts without a file are not counted.
        return count + " file(s) received";
    }

    /** One header line (CR LF stripped), as UTF-8; EOFException at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        // Reads one byte at a time so that nothing past the line is taken from the stream that the
        // body parsing goes on to read; a CR anywhere in the line is dropped.
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0)
                throw new EOFException("Connection closed");
            if (c != '\r')
                line.write(c);
        }
        // Decoded as UTF-8 so that non-ASCII file names in part headers come through.
        return line.toString("UTF-8");
    }
}
