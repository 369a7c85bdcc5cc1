/*
 * Four fixed setting defaults; as compile-time constants, their values are inlined into callers
 * when those are built.
 */
package com.synerex.cyrenex.core;

public class DefaultSetting {
    public final static boolean passthough = false;
    public final static boolean showSubIfAvailable = true;
    public final static String subLanguage = "All";
    public final static String decoder = "0";
}
