package com.synerex.cyrenex.core;

/**
 * @brief   this is class is used for storing all result_code
 *
 */
public class ResultCode {
    /**
     * Shares the value 3 with RequestCode.SETTING_CODE; the two sets are separate.
     */
    public final static int SHOW_ADS    = 3;
}
