/*
 * A MediaItem built from a URL and a type, adding nothing of its own.
 */
package com.synerex.cyrenex.core;

public class SmbVideoItem extends MediaItem{

    public SmbVideoItem(String sUrl, int type) {
        super(sUrl, type);
    }

}
