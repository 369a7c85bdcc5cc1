/*
 * Opens the root of an SMB server and keeps the credentials it used in defaultAuth for later
 * callers.
 */
package com.synerex.cyrenex.controller;

import java.io.IOException;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

public class SmbServerManager {

    private static SmbServerManager instant;

    public static SmbServerManager getInstant() {
        if (instant == null)
            instant = new SmbServerManager();
        return instant;
    }

    public NtlmPasswordAuthentication defaultAuth;

    /**
     * Named credentials are used only when both user and pass are non-null; defaultAuth is
     * replaced before connect(), even if connecting then throws IOException.
     */
    public SmbFile connect(String ipAdress, String user, String pass) throws IOException {
        if (user != null && pass != null) {
            defaultAuth = new NtlmPasswordAuthentication("", user, pass);
        } else {
            defaultAuth = NtlmPasswordAuthentication.ANONYMOUS;
        }

        SmbFile f = new SmbFile("smb://" + ipAdress + "/", defaultAuth);
        f.connect();
        return f;
    }
}
