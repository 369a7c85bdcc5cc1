/*
 * Shows the details of the media item being played: its name, location, size, date, length,
 * bitrate, codecs, frame rate, resolution, audio data and any attached subtitle. onCreate reads
 * the item from the "MediaItem" argument and, when it is missing, shows a toast and queues the
 * fragment's own removal. onActivityCreated wires the clicks and fills the views. When the item
 * has no video codec yet, the shared FFmpeg retriever reads the metadata, stores it on the item
 * and saves the VideoManager cache. update() swaps in another item and fills the views again.
 */
package com.synerex.cyrenex.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synerex.cyrenex.activity.PlayerActivity;
import com.synerex.cyrenex.controller.VideoManager;
import com.synerex.cyrenex.core.MediaItem;
import com.synerex.cyrenex.core.VideoItem;
import com.synerex.cyrenex.subtitle.SubtitleItem;
import com.synerex.cyrenex.utils.FFmpegMediaMetadataRetrieverUtils;
import com.synerex.cyrenex.utils.ImageUtil;
import com.synerex.cyrenex.utils.Toast;
import com.mxnplayer.android.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class VideoInfoWhenPlayFragment extends Fragment implements View.OnClickListener {

    /**
     * Comes from the arguments or from update(); updateUI requires it to be non-null.
     */
    MediaItem mediaItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mediaItem = (MediaItem) getArguments().getSerializable("MediaItem");
        if (mediaItem == null){
            Toast.show(getActivity(), "The Info of this video could not show", 0);
            dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Slides the panel out. commitAllowingStateLoss lets the removal go ahead even after the
     * activity has saved its state.
     */
    public void dismiss(){
        getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out)
                .remove(VideoInfoWhenPlayFragment.this).commitAllowingStateLoss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initUI();
        // Without a MediaItem the removal queued in onCreate is still pending; there is nothing to show.
        if (mediaItem != null)
            updateUI();
    }

    private void initUI(){
        getView().findViewById(R.id.iv_back).setOnClickListener(this);
        getView().findViewById(R.id.b_play).setOnClickListener(this);
        getView().findViewById(R.id.b_search_sub).setOnClickListener(this);
        getView().findViewById(R.id.b_rename).setOnClickListener(this);
        getView().findViewById(R.id.b_delete).setOnClickListener(this);
        getView().findViewById(R.id.fl_video_info).setOnClickListener(this);
        getView().post(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    private void updateUI(){
        // A null video codec marks metadata that has not been read yet. If the retriever also
        // returns null for it, extraction is tried again on the next updateUI.
        if (mediaItem.getVideoCodec() == null){
            FFmpegMediaMetadataRetriever mmr = FFmpegMediaMetadataRetrieverUtils.sharedInstant();
            try{
                // If setDataSource or an extraction throws IllegalArgumentException, the rest of
                // the block is skipped and the cache is not saved.
                mmr.setDataSource(mediaItem.getUrl());
                mediaItem.setAudioCodec(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_AUDIO_CODEC));
                mediaItem.setVideoCodec(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_CODEC));
                mediaItem.setFrameRate(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_FRAMERATE));
                mediaItem.setFileName(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_FILENAME));
                try {
                    // A failed cache write is only logged; the views are still filled from the
                    // values now on the item.
                    VideoManager.getInstant().saveVideoInfoToCache(getActivity());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (IllegalArgumentException e) {
            }
        }
        String name = null;
        // The file name may be form-encoded; "a+b%20c" is shown as "a b c". If decoding fails, as
        // for a lone "%" in "50% off.mp4", the raw name is used.
        try {
            name = URLDecoder.decode(mediaItem.getFileName(), "utf-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
        }
        if (name == null)
            name = mediaItem.getFileName();
        ((TextView)getView().findViewById(R.id.tv_file)).setText(name);
        // A VideoItem is a local file, so its parent folder, size and modified time are shown; any
        // other item shows its URL and "..." in place of size and date.
        if (mediaItem instanceof VideoItem)
            ((TextView)getView().findViewById(R.id.tv_location)).setText(((VideoItem)mediaItem).getPath().getParent());
        else
            ((TextView)getView().findViewById(R.id.tv_location)).setText(mediaItem.getUrl());
        if (mediaItem instanceof VideoItem)
            ((TextView)getView().findViewById(R.id.tv_size)).setText(((VideoItem)mediaItem).getSize());
        else
            ((TextView)getView().findViewById(R.id.tv_size)).setText("...");
        if (mediaItem instanceof VideoItem)
            ((TextView)getView().findViewById(R.id.tv_date)).setText(new SimpleDateFormat("MM/dd/yyyy hh:mm a")
                .format(new Date(((VideoItem)mediaItem).getPath().lastModified())));
        else
            ((TextView)getView().findViewById(R.id.tv_date)).setText("...");
        ((TextView)getView().findViewById(R.id.tv_length)).setText(mediaItem.getDuration());
        ((TextView)getView().findViewById(R.id.tv_bitrate)).setText(mediaItem.getBitRate() + " Kb/s");
        ((TextView)getView().findViewById(R.id.tv_video_codec)).setText(mediaItem.getVideoCodec());
        ((TextView)getView().findViewById(R.id.tv_framerate)).setText(mediaItem.getFrameRate());
        ((TextView)getView().findViewById(R.id.tv_resolution)).setText(mediaItem.getWidth() + " x " + mediaItem.getHeight());
        ((TextView)getView().findViewById(R.id.tv_audio_codec)).setText(mediaItem.getAudioCodec());
        ((TextView)getView().findViewById(R.id.tv_sample_rate)).setText("" + mediaItem.getSampleRate());
        ((TextView)getView().findViewById(R.id.tv_channels)).setText("" + mediaItem.getChannels());
        ((TextView)getView().findViewById(R.id.tv_title)).setText(mediaItem.getTitle());

        // The subtitle row is shown only when a subtitle is attached; that item must then have
        // sLocalFile set.
        if (mediaItem.getSubtitleItem() == null)
            getView().findViewById(R.id.ll_sub).setVisibility(View.GONE);
        else{
            SubtitleItem subtitleItem = mediaItem.getSubtitleItem();
            getView().findViewById(R.id.ll_sub).setVisibility(View.VISIBLE);
            ImageUtil.getInstant().loadImage(subtitleItem.sPosterUrl, (ImageView) getView().findViewById(R.id.iv_poster), 1);
            ((TextView)getView().findViewById(R.id.tv_sub_title)).setText(subtitleItem.sTitle);
            ((TextView)getView().findViewById(R.id.tv_location_sub)).setText(subtitleItem.sLocalFile.getPath());
            ((TextView)getView().findViewById(R.id.tv_language_sub)).setText(subtitleItem.sLang);
        }
    }

    /**
     * Must be called after the view exists and with a non-null item, since updateUI reads both.
     */
    public void update(MediaItem mediaItem){
        this.mediaItem = mediaItem;
        updateUI();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_video_info_when_play, container, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                dismiss();
                break;
            case R.id.fl_video_info:
                dismiss();
                break;
            case R.id.b_search_sub:
                // The subtitle search opens only when the host is a PlayerActivity, but this panel
                // closes either way.
                if (getActivity() instanceof PlayerActivity){
                    ((PlayerActivity)getActivity()).searchSubsceneMovie();
                }
                dismiss();
                break;
        }
    }
}
