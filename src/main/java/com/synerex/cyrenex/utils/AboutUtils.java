package com.synerex.cyrenex.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.mxnplayer.android.R;

public class AboutUtils {
    /** Hands an e-mail to the contact address over to the system's mail app. */
    public static void contactUs(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.contact_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        activity.startActivity(Intent.createChooser(intent, "Contact us"));
    }
}
