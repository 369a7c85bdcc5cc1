package com.bridalio.subtitle;

import java.util.TreeMap;

/**
 * The captions of one subtitle file, keyed by their start in milliseconds, in time order.
 */
public class TimedTextObject {
    public TreeMap<Integer, Caption> captions = new TreeMap<Integer, Caption>();
}
