package com.bridalio.subtitle;

/**
 * One caption; its start is its key in TimedTextObject.captions. The content is HTML (lines joined
 * with "<br />").
 */
public class Caption {
    public Time end;
    public String content = "";
}
