/*
 * Names the keys under which shared settings are stored. Each key is a short numeric string, so
 * every constant must stay unique and unchanged, or values already stored under the old key are no
 * longer found.
 */
package com.synerex.cyrenex.core;

/**
 * @brief   this is class is used for storing all shared key
 *
 */
public class KeyShared {
    public final static String kFirstStartup = "0";
    public final static String kServerConfig = "1";
    public final static String kShowExitDialog = "2";
    public final static String kSubtitleLanguage = "3";
    public final static String kPassthrough = "4";
    public final static String kShowSubIfAvailable = "5";
    public final static String kDecoder = "6";
    public final static String kLastNetworkStreamURL = "7";
    public final static String kfetchAllVideoDone = "8";
    public final static String kOldGreeting = "9";
    public final static String kProFirst    = "10";
}
