/*
 * Intent action names announcing that video fetching finished or a video changed.
 */
package com.synerex.cyrenex.core;

public class IntentAction {
    public final static String FETCH_VIDEO_DONE = "FETCH_VIDEO_DONE";
    public final static String UPDATE_VIDEO = "UPDATE_VIDEO";
}
