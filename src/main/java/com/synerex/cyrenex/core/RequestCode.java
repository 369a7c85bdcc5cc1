package com.synerex.cyrenex.core;

/**
 * @brief   this is class is used for storing all request_code
 *
 */
public class RequestCode {
    /**
     * Codes must stay distinct so returned results can be told apart.
     */
    public final static int SEARCH_CODE = 1;
    public final static int PLAY_CODE   = 2;
    public final static int SETTING_CODE= 3;
    public final static int OPEN_SUB    = 4;
}
