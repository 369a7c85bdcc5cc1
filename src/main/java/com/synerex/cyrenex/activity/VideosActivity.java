/*
 * Lists videos, either all known ones or those of one folder passed as a serialized "FolderItem"
 * extra, sorted and shown through an ArrayAdapter subclass. updateUI pulls the list from
 * VideoManager and refills the adapter; it runs once in onCreate and again whenever an
 * "UPDATE_VIDEO" local broadcast arrives. The receiver is registered in onCreate and removed in
 * onDestroy, so refreshes happen only while the activity exists. Each row stores its VideoItem as
 * the tag of both the row and its more icon, which is how a row tap starts playback and the more
 * icon opens the item menu. A banner ad is requested at the end of onCreate.
 */
package com.synerex.cyrenex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.synerex.cyrenex.controller.ActivityController;
import com.synerex.cyrenex.controller.VideoManager;
import com.synerex.cyrenex.controller.VideoMenuManager;
import com.synerex.cyrenex.core.FolderItem;
import com.synerex.cyrenex.core.VideoItem;
import com.bridalio.utils.CLog;
import com.synerex.cyrenex.utils.ImageUtil;
import com.synerex.cyrenex.utils.Sort;
import com.mxnplayer.android.R;

import java.util.ArrayList;
import java.util.List;

public class VideosActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

    String tag = VideosActivity.class.getSimpleName();

    AdapterVideos adapterVideos;
    /**
     * Null means no folder was passed, and the screen then shows every video under the title "All
     * Videos".
     */
    FolderItem folderItem;
    Toolbar toolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CLog.i(tag, "onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_videos);
        folderItem = (FolderItem) getIntent().getSerializableExtra("FolderItem");


        // Order matters: initUI must create the adapter before updateUI fills it, and the receiver
        // is registered only after the first fill.
        initNavigationAndToolbar();
        initUI();
        updateUI();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("UPDATE_VIDEO"));


        // Mobile Ads
        AdView mAdView = (AdView) findViewById(R.id.adView);

        AdRequest.Builder builder = new AdRequest.Builder();

        AdRequest adRequest = builder.build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CLog.i(tag, "onResume");
    }

    private void initNavigationAndToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        if(folderItem!=null) {
            getSupportActionBar().setTitle(folderItem.getFolderName());
        }else{
            getSupportActionBar().setTitle("All Videos");
        }
    }

    private void initUI() {
        // Starts empty; updateUI supplies the items.
        adapterVideos = new AdapterVideos(this, new ArrayList<VideoItem>());
        ((ListView) findViewById(R.id.lv_videos)).setAdapter(adapterVideos);
        ((ListView) findViewById(R.id.lv_videos)).setOnItemClickListener(this);
    }

    private void updateUI() {
        List<VideoItem> listVideo;
        if(folderItem==null){
            listVideo = VideoManager.getInstant().getListVideo();
        }else{
            listVideo = VideoManager.getInstant().getVideosInFolder(folderItem);
        }

        // A null list leaves the adapter as it was, so any earlier listing stays on screen.
        if (listVideo != null) {
            listVideo = Sort.getInstant().sortVideo(listVideo, 1);
            // Clearing first makes a refresh replace the rows instead of appending duplicates.
            adapterVideos.clear();
            adapterVideos.addAll(listVideo);
            adapterVideos.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The more icon's tag holds the row's VideoItem, set in getView, which gives the menu
            // its item.
            case R.id.iv_more:
                VideoMenuManager.getInstant().showVideoMenu(this, v);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row view's tag is the VideoItem set in getView, so the tapped row's own item is
        // played.
        ActivityController.getInstant().playVideo(this, (VideoItem) view.getTag());
    }



    public class AdapterVideos extends ArrayAdapter{

        public AdapterVideos(Context context, List objects) {
            // Resource 0 is passed because getView below inflates the row layout itself.
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every text, tag and listener below is rewritten for the
            // current item.
            if(convertView == null){
                convertView = View.inflate(getContext(), R.layout.row_video, null);
            }
            VideoItem videoItem = (VideoItem) getItem(position);
            convertView.setTag(videoItem);
            // Without a thumb path the placeholder is set explicitly, so a recycled row never
            // keeps the previous item's picture.
            if(videoItem.getThumbPath()!=null) {
                ImageUtil.getInstant().loadImage(videoItem.getThumbPath(), (ImageView) convertView.findViewById(R.id.iv_thumb), 0);
            }else{
                ((ImageView) convertView.findViewById(R.id.iv_thumb)).setImageResource(R.drawable.ic_thumb_file);
            }
            ((TextView) convertView.findViewById(R.id.tv_title)).setText(videoItem.getFileName());
            ((TextView) convertView.findViewById(R.id.tv_duration)).setText(videoItem.getDuration());
            ((TextView) convertView.findViewById(R.id.tv_size)).setText(videoItem.getSize());

            convertView.findViewById(R.id.iv_more).setTag(videoItem);
            convertView.findViewById(R.id.iv_more).setOnClickListener(VideosActivity.this);

            return convertView;
        }
    }

    /**
     * Created with the activity instance, so it already exists when onCreate registers it; each
     * matching broadcast re-reads and re-sorts the whole list.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("UPDATE_VIDEO".equals(action)){
                updateUI();
            }
        }
    };
}
