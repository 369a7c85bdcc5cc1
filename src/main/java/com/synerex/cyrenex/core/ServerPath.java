package com.synerex.cyrenex.core;

/**
 * @brief   this is class is used for storing server paths
 *
 */
public class ServerPath {
    /**
     * Base URL; callers append query parameters such as Action and Query.
     */
    public static String SEARCH_SUBTITLE  = "http://edge.subtitle-search.example/torrentplayer/subtitle/search_subtitle.php";
}
