package com.bridalio.subtitle;

/**
 * A caption time, counted in milliseconds from the start of the video.
 */
public class Time {
    public int mseconds;

    /**
     * Reads an SRT time "hh:mm:ss,mmm", e.g. "01:02:03,450" is 3723450 ms.
     */
    public Time(String srtTime) {
        String[] p = srtTime.split("[:,.]");
        mseconds = ((Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1])) * 60
                + Integer.parseInt(p[2])) * 1000 + Integer.parseInt(p[3]);
    }
}
