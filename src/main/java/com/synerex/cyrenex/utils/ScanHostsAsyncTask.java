/*
 * Scans the 254 host addresses of the /24 that holds the given IP for an open SMB port, 32 at a
 * time on a thread pool, and reports to the delegate on the main thread. Each worker publishes a
 * found IP as a String and then the running percent as an Integer, and onProgressUpdate tells the
 * two apart by type. When the pool finishes or 20 s pass, the hosts found so far go to
 * processFinish(list) and then processDone; after a cancel only onScanHostsCancel is called.
 */
package com.synerex.cyrenex.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Looks for SMB servers (port 445 or 139 open) on the /24 of the given address: 254 addresses,
 * 300 ms per connection attempt, 20 s at most in all; cancel(true) stops it.
 */
public class ScanHostsAsyncTask extends android.os.AsyncTask<String, Object, List<Map<String, String>>> {
    /**
     * Tried in this order, and the first port that accepts ends the check, so a silent host costs
     * at most two timeouts (600 ms).
     */
    private static final int[] PORTS = {445, 139};
    private static final int CONNECT_TIMEOUT_MS = 300;
    private final SanHostsDelegate delegate;

    public interface SanHostsDelegate {
        /** The hosts found: maps with keys HOST (name), IP and MAC (null when unknown). */
        void processFinish(List<Map<String, String>> output);

        /** Progress in percent. */
        void processFinish(int output);

        /** The IP of a host just found. */
        void processFinish(String output);

        void processDone();

        void onScanHostsCancel();
    }

    public ScanHostsAsyncTask(SanHostsDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected List<Map<String, String>> doInBackground(String... params) {
        // Workers add to this list from pool threads, so it is synchronized; a null address
        // returns it empty.
        final List<Map<String, String>> hosts = Collections.synchronizedList(new ArrayList<Map<String, String>>());
        if (params[0] == null)
            return hosts;
        String prefix = params[0].substring(0, params[0].lastIndexOf('.') + 1);
        final AtomicInteger done = new AtomicInteger();
        ExecutorService pool = Executors.newFixedThreadPool(32);
        for (int i = 1; i < 255; i++) {
            final String ip = prefix + i;
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    if (!isCancelled() && hasSmbPort(ip)) {
                        hosts.add(host(ip));
                        publishProgress(ip);
                    }
                    // Counted whether or not the host answered; with integer division, 127 of 254
                    // addresses gives 50 and the last one gives 100.
                    publishProgress(done.incrementAndGet() * 100 / 254);
                }
            });
        }
        pool.shutdown();
        try {
            // cancel(true) interrupts this wait, and the catch then falls through to shutdownNow
            // just as a timeout does.
            pool.awaitTermination(20, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        // Interrupts workers still running; hosts they add after this point are not in the copy
        // returned below.
        pool.shutdownNow();
        return new ArrayList<Map<String, String>>(hosts);
    }

    private static boolean hasSmbPort(String ip) {
        for (int port : PORTS) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
                return true;
            } catch (IOException ignored) {
            }
        }
        return false;
    }

    private static Map<String, String> host(String ip) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("IP", ip);
        try {
            map.put("HOST", InetAddress.getByName(ip).getHostName());
        } catch (IOException e) {
            map.put("HOST", ip);
        }
        // the kernel's ARP table knows the MAC of a LAN host that just answered
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            // The header row never matches because its first field is not an IP; field 3 is the
            // hardware address, and a later matching row overwrites an earlier one.
            for (String line; (line = reader.readLine()) != null; ) {
                String[] fields = line.split("\\s+");
                if (fields.length > 3 && fields[0].equals(ip))
                    map.put("MAC", fields[3]);
            }
        } catch (IOException ignored) {
        }
        return map;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // A String is a host just found and anything else is the Integer percent; both arrive on
        // the main thread.
        if (values[0] instanceof String)
            delegate.processFinish((String) values[0]);
        else
            delegate.processFinish(((Integer) values[0]).intValue());
    }

    @Override
    protected void onPostExecute(List<Map<String, String>> result) {
        delegate.processFinish(result);
        delegate.processDone();
    }

    @Override
    protected void onCancelled(List<Map<String, String>> result) {
        // The partial result is dropped, and neither processFinish(list) nor processDone runs
        // after a cancel.
        delegate.onScanHostsCancel();
    }
}
