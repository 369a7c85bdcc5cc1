package com.synerex.cyrenex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.synerex.cyrenex.controller.ActivityController;
import com.synerex.cyrenex.controller.URLHistoryController;
import com.synerex.cyrenex.controller.VideoManager;
import com.synerex.cyrenex.core.VideoItem;
import com.synerex.cyrenex.utils.FFmpegMediaMetadataRetrieverUtils;
import com.synerex.cyrenex.utils.Utils;

import java.io.File;
import java.net.URLDecoder;

public class IntentProcessActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        processIntent(getIntent());
    }
    /**
     * An instance that is already running gets new links here, so they are handled the same way as
     * the first one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processIntent(intent);
    }
    private void processIntent(Intent intent){
        String url=null;
        if(intent!=null)
        {
            // Links opened from a browser are URL-decoded and rebuilt with Utils.remakeUrl; if
            // decoding fails, the raw data string is kept. Other intents use the data string as it
            // is.
            if(intent.getCategories()!=null && intent.getCategories().contains(Intent.CATEGORY_BROWSABLE))
            {
                url = intent.getDataString();
                if (url != null) {
                    try {
                        url = URLDecoder.decode(url, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    url = Utils.remakeUrl(url);
                }
            }
            else
                url=intent.getDataString();
        }
        // The activity stays open behind this dialog until Exit is pressed.
        if(url==null||url.trim().length()==0)
        {
            AlertDialog alertDialog=new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Error");
            alertDialog.setMessage("Unsupported Link");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Exit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            alertDialog.show();
        }
        else {
            int type;
            if(url.toLowerCase().startsWith("file://"))
            {
                url=url.replaceFirst("file://","");
                url = Uri.decode(url);
                type=0;
                VideoItem videoItem = null;
                try {
                    // A failed cache lookup is only printed, so the code falls back to reading the
                    // file's own metadata.
                    videoItem = VideoManager.getInstant().getVideoInfoFromCacheByUrl(this, url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (videoItem == null) {
                    videoItem = VideoItem.loadInfoFromFile(this, new File(url), FFmpegMediaMetadataRetrieverUtils.sharedInstant());
                }
                // The codec name is compared without regard to case, and a missing item or a null
                // codec goes to playWithEXO.
                if (videoItem != null && videoItem.getAudioCodec() != null && (videoItem.getAudioCodec().equalsIgnoreCase("ac3") || videoItem.getAudioCodec().equalsIgnoreCase("dts")))
                    ActivityController.getInstant().playWithLSP(IntentProcessActivity.this, url, type);
                else
                    ActivityController.getInstant().playWithEXO(IntentProcessActivity.this, url, type);
            }
            else {
                type=3;
                // Only non-file URLs are recorded in the history, always with the title
                // "Untitled".
                URLHistoryController.sharedInstant().addItem(this,new URLHistoryController.URLItem("Untitled",url));
                ActivityController.getInstant().playWithLSP(IntentProcessActivity.this, url, type);
            }
            // Both branches hand playback off and then finish, so this activity never stays in the
            // back stack after a successful launch.
            finish();
        }
    }

}
