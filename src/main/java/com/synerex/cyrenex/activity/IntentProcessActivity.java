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
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processIntent(intent);
    }
    private void processIntent(Intent intent){
        String scheme=null;
        if(intent!=null)
        {
            if(intent.getCategories()!=null && intent.getCategories().contains(Intent.CATEGORY_BROWSABLE))
            {
                scheme = intent.getDataString();
                if (scheme != null) {
                    try {
                        scheme = URLDecoder.decode(scheme, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    scheme = Utils.remakeUrl(scheme);
                }
            }
            else
                scheme=intent.getDataString();
        }
        if(scheme==null||scheme.trim().length()==0)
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
            if(scheme.toLowerCase().startsWith("file://"))
            {
                scheme=scheme.replaceFirst("file://","");
                scheme = Uri.decode(scheme);
                type=0;
                VideoItem videoItem = null;
                try {
                    videoItem = VideoManager.getInstant().getVideoInfoFromCacheByUrl(this, scheme);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (videoItem == null) {
                    videoItem = VideoItem.loadInfoFromFile(this, new File(scheme), FFmpegMediaMetadataRetrieverUtils.sharedInstant());
                }
                if (videoItem != null && videoItem.getAudioCodec() != null && (videoItem.getAudioCodec().equalsIgnoreCase("ac3") || videoItem.getAudioCodec().equalsIgnoreCase("dts")))
                    ActivityController.getInstant().playWithLSP(IntentProcessActivity.this, scheme, type);
                else
                    ActivityController.getInstant().playWithEXO(IntentProcessActivity.this, scheme, type);
            }
            else {
                type=3;
                URLHistoryController.sharedInstant().addItem(this,new URLHistoryController.URLItem("Untitled",scheme));
                ActivityController.getInstant().playWithLSP(IntentProcessActivity.this, scheme, type);
            }
            finish();
        }
    }

}
