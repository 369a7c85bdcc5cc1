/*
 * Shows details of one video chosen by the "VideoPath" intent extra: file, folder, size, date,
 * length, bitrate, codecs, resolution, audio, any attached subtitle and a thumbnail. onCreate
 * looks the item up through VideoManager and closes with a toast when it is absent. Otherwise it
 * sets up the toolbar and the play button, then fills the screen in updateUI. When the item has no
 * video codec yet, updateUI first reads the metadata from the file with the shared FFmpeg
 * retriever, stores it on the item and asks VideoManager to save its cache, so later visits skip
 * that read. The play icon and the play menu item both hand the item to ActivityController.
 */
package com.synerex.cyrenex.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synerex.cyrenex.controller.ActivityController;
import com.synerex.cyrenex.controller.VideoManager;
import com.synerex.cyrenex.core.VideoItem;
import com.synerex.cyrenex.subtitle.SubtitleItem;
import com.synerex.cyrenex.subtitle.subscene.SubsceneMovieActivity;
import com.bridalio.utils.CLog;
import com.synerex.cyrenex.utils.FFmpegMediaMetadataRetrieverUtils;
import com.synerex.cyrenex.utils.ImageUtil;
import com.bridalio.utils.ScreenUtils;
import com.synerex.cyrenex.utils.Toast;
import com.mxnplayer.android.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class VideoInfoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The item on screen; set in onCreate and replaced by update, and read by every handler, so it
     * must be non-null before updateUI runs.
     */
    VideoItem videoItem;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_info);

        // The path extra is the lookup key; the null check below catches a lookup that finds no
        // item.
        videoItem = VideoManager.getInstant().getVideoItem(getIntent().getStringExtra("VideoPath"));
        // Stops before any UI setup, since the toolbar title and updateUI dereference videoItem;
        // the return keeps onCreate from going on after finish().
        if(videoItem==null){
            Toast.show(this, "The Info of this video could not show", 0);
            finish();
            return;
        }

        initNavigationAndToolbar();
        initUI();
        updateUI();

    }

    private void initNavigationAndToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's back arrow simply closes this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initUI() {
        findViewById(R.id.iv_play).setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // Starts playback and closes this screen, then still falls through to the base
            // handler.
            case R.id.menu_video_info_play:
                ActivityController.getInstant().playVideo(this, videoItem);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    private void updateUI() {
        // A null video codec marks an item whose metadata has not been read yet; once it is
        // filled, later calls skip the file read.
        if(videoItem.getVideoCodec()==null){
            //No saved info for this video -> retrieve info from file
            FFmpegMediaMetadataRetriever mmr = FFmpegMediaMetadataRetrieverUtils.sharedInstant();
            try{
                // A path the retriever cannot open throws IllegalArgumentException, caught below,
                // which leaves all these fields unset and the cache unsaved.
                mmr.setDataSource(videoItem.getUrl());

                videoItem.setAudioCodec(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_AUDIO_CODEC));
                videoItem.setVideoCodec(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_CODEC));
                videoItem.setFrameRate(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_FRAMERATE));
                videoItem.setAlbum(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_ALBUM));
                videoItem.setArtist(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_ARTIST));
                videoItem.setComposer(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_COMPOSER));
                videoItem.setCopyright(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_COPYRIGHT));
                videoItem.setCreationTime(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_CREATION_TIME));
                videoItem.setFileName(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_FILENAME));

                // A failed cache write is only printed; the values still stay on the in-memory
                // item for this screen.
                try {
                    VideoManager.getInstant().saveVideoInfoToCache(this);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }catch (java.lang.IllegalArgumentException e){
                CLog.w(tag, "File at path:"+videoItem.getUrl()+" is invalid");
            }

        }

        ((TextView) findViewById(R.id.tv_file)).setText(videoItem.getFileName());
        ((TextView) findViewById(R.id.tv_location)).setText(videoItem.getPath().getParent());
        ((TextView) findViewById(R.id.tv_size)).setText(videoItem.getSize());
        ((TextView) findViewById(R.id.tv_date)).setText(new SimpleDateFormat("MM/dd/yyyy hh:mm a").format(new Date(videoItem.getPath().lastModified())));
        ((TextView) findViewById(R.id.tv_length)).setText(videoItem.getDuration());
        ((TextView) findViewById(R.id.tv_bitrate)).setText(videoItem.getBitRate()+" Kb/s");
        ((TextView) findViewById(R.id.tv_video_codec)).setText(videoItem.getVideoCodec());
        ((TextView) findViewById(R.id.tv_framerate)).setText(videoItem.getFrameRate());
        ((TextView) findViewById(R.id.tv_resolution)).setText(videoItem.getWidth()+" x "+videoItem.getHeight());
        ((TextView) findViewById(R.id.tv_audio_codec)).setText(videoItem.getAudioCodec());
        ((TextView) findViewById(R.id.tv_sample_rate)).setText(""+videoItem.getSampleRate());
        ((TextView) findViewById(R.id.tv_channels)).setText(""+videoItem.getChannels());

        // The subtitle panel is hidden when no subtitle is attached, and otherwise shown and
        // filled with the subtitle's poster, title, local file path and language.
        if(videoItem.getSubtitleItem()==null){
            findViewById(R.id.ll_sub).setVisibility(View.GONE);
        }else{
            SubtitleItem subtitleItem = videoItem.getSubtitleItem();
            findViewById(R.id.ll_sub).setVisibility(View.VISIBLE);
            ImageUtil.getInstant().loadImage(subtitleItem.sPosterUrl, (ImageView) findViewById(R.id.iv_poster), 1);
            ((TextView) findViewById(R.id.tv_sub_title)).setText(subtitleItem.sTitle);
            ((TextView) findViewById(R.id.tv_location_sub)).setText(subtitleItem.sLocalFile.getPath());
            ((TextView) findViewById(R.id.tv_language_sub)).setText(subtitleItem.sLang);
        }

        getSupportActionBar().setTitle(videoItem.getTitle());

        // The thumbnail box takes the shorter screen side as its width and a 16:9 height, so it
        // fits in portrait and landscape; e.g. 1080 x 1920 gives 1080 wide and 1080*9/16 = 607
        // high, multiplied before the integer division.
        int widthScreen = ScreenUtils.widthScreen(this);
        int heightScreen = ScreenUtils.heightScreen(this);
        int minSide = widthScreen>heightScreen?heightScreen:widthScreen;
        findViewById(R.id.rl_thumb).getLayoutParams().width = minSide;
        findViewById(R.id.rl_thumb).getLayoutParams().height = minSide * 9 /16;
        // A frame is decoded from the file first; when that yields null, the stored thumbnail path
        // is loaded instead.
        Bitmap bThumb = ThumbnailUtils.createVideoThumbnail(videoItem.getPath().getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
        if(bThumb!=null) {
            ((ImageView) findViewById(R.id.iv_thumb)).setImageBitmap(bThumb);
        }else{
            ImageUtil.getInstant().loadImage(videoItem.getThumbPath(), (ImageView) findViewById(R.id.iv_thumb), 0);
        }
    }

    /**
     * Swaps in another item and redraws the whole screen, including the metadata read when that
     * item has no video codec.
     */
    public void update(VideoItem videoItem) {
        this.videoItem = videoItem;
        updateUI();
    }

    /**
     * Opens subtitle search for this video, passing its path under the same "VideoPath" key this
     * screen reads in onCreate.
     */
    public void searchSubsceneMovie() {
        Intent intent = new Intent(this, SubsceneMovieActivity.class);
        intent.putExtra("VideoPath", videoItem.getPath().getPath());
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Unlike the play menu item, starting playback from the play icon leaves this screen
            // open.
            case R.id.iv_play:
                ActivityController.getInstant().playVideo(this, videoItem);
                break;
        }
    }
}
