/*
 * Runs the Wi-Fi transfer server on its own thread: it binds port 8080 on the Wi-Fi address, gives
 * the delegate the URL and the success report, then accepts connections until stop() closes the
 * socket. A failure to bind is reported through onConnectionDone with a message, and the end of
 * accepting through onConnectionFinish.
 */
package com.synerex.cyrenex.wifitransfer;

import android.os.Environment;

import com.synerex.cyrenex.utils.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * The Wi-Fi transfer server: listens on the device's Wi-Fi address and hands each browser
 * connection to a SingleConnection on its own thread, until stop().
 */
public class ConnectionAcceptor implements Runnable {
    static final int PORT = 8080;
    /**
     * Must be set before run(), since every callback goes through it.
     */
    public SingleConnection.WifiTransferDelegate delegate;
    private final WifiTransferActivity activity;
    /**
     * volatile because stop() runs on another thread than run(), and closing this socket is what
     * wakes the blocked accept().
     */
    private volatile ServerSocket serverSocket;
    private volatile boolean stopped;

    public ConnectionAcceptor(WifiTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        String ip = NetworkUtils.getLocalIpAddress(activity.getAppContext());
        File folder = new File(Environment.getExternalStorageDirectory(), "WifiTransfer");
        try {
            if (ip == null)
                throw new IOException("No Wi-Fi connection");
            serverSocket = new ServerSocket(PORT, 50, InetAddress.getByName(ip));
        } catch (IOException e) {
            delegate.onConnectionDone("Failed to start. " + e.getMessage());
            return;
        }
        delegate.updateIpAddress("http://" + ip + ":" + PORT);
        delegate.onConnectionDone(null);
        try {
            // Each accepted socket gets a new thread, and uploads land in the WifiTransfer folder
            // on external storage.
            while (!stopped)
                new Thread(new SingleConnection(serverSocket.accept(), folder, delegate)).start();
        } catch (IOException ignored) { // closed by stop()
        }
        // Reached whether accept failed or stop() closed the socket, so the delegate hears
        // onConnectionFinish in both cases.
        stop();
        delegate.onConnectionFinish();
    }

    public void stop() {
        stopped = true;
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException ignored) {
        }
    }
}
