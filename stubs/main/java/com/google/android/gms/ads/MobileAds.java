// Plain stand-in for Google Mobile Ads' MobileAds (not available off a device): no ads, no network.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
