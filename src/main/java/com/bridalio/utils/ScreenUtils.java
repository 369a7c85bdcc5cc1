package com.bridalio.utils;

import android.content.Context;

public class ScreenUtils {
    public static int widthScreen(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int heightScreen(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float densityScreen(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}
