/*
 * A serializable holder for a media item's type, name and URL.
 */
package com.synerex.cyrenex.subtitle;

import java.io.Serializable;

public class MovieItem implements Serializable {
    public String sMediaType;
    public String sName;
    public String sUrl;
}
