/*
 * Models one video file, built either from a database cursor row or by probing the file with
 * FFmpegMediaMetadataRetriever. Both loaders follow the same path: create the item from the file
 * path, copy the metadata, reuse or create a cached JPEG thumbnail whose name comes from
 * StringUtils.md5 of the path, look for a sibling .srt subtitle, then ask History for the
 * playback-history index. The File in path and the inherited URL are kept in step by the
 * constructor and setPath. Size is stored already formatted as display text, not as a byte count.
 */
package com.synerex.cyrenex.core;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.synerex.cyrenex.controller.AppFolder;
import com.synerex.cyrenex.controller.History;
import com.synerex.cyrenex.subtitle.SubtitleItem;
import com.bridalio.utils.CLog;
import com.synerex.cyrenex.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * @brief This is video item inherit from Media Item
 *
 */
@SuppressWarnings("serial")
public class VideoItem extends MediaItem implements Serializable {
    /**
     * Kept equal to the inherited URL; findSubtitle reads its parent directory.
     */
    private File path;
    private String thumbPath;
    /**
     * Human-readable text from StringUtils.byteToSizeStr, not a number of bytes.
     */
    private String size;
    // audio info
    private String genre;
    private String artist;
    private String composer;
    private String album;
    private String copyright;
    private String CreationTime;
    static final String tag = VideoItem.class.getSimpleName();

    public VideoItem(String sUrl, int type) {
        super(sUrl, type);
        path = new File(sUrl);
    }

    public File getPath() {
        return path;
    }

    public void setPath(File path) {
        this.path = path;
        // Keeps the inherited URL matching the new path, since equals compares URLs.
        setUrl(path.getPath());
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getSize() {
        return size;
    }

    /**
     * Parses a decimal byte count; null or non-numeric text becomes 0 bytes before formatting,
     * because Long.parseLong throws NumberFormatException for both.
     */
    public void setSize(String sSize) {
        long lByte = 0;
        try {
            lByte = Long.parseLong(sSize);
        } catch (NumberFormatException e) {
            // unparsable size is treated as 0 bytes
        }
        this.size = StringUtils.byteToSizeStr(lByte);
    }

    public void setSize(long lSize) {
        this.size = StringUtils.byteToSizeStr(lSize);
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String sAritst) {
        this.artist = sAritst;
    }

    public String getComposer() {
        return composer;
    }

    public void setComposer(String sComposer) {
        this.composer = sComposer;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public String getCreationTime() {
        return CreationTime;
    }

    public void setCreationTime(String creationTime) {
        CreationTime = creationTime;
    }

    /**
     * Expects a cursor already positioned on a row whose columns are, in order: title, size in
     * bytes, duration, file path, width, height. The type passed to the constructor is 0.
     */
    public static VideoItem loadInfoFromFile(Context context, Cursor mCursor) {
        String path = mCursor.getString(3);

        VideoItem videoItem = new VideoItem(path, 0);
        videoItem.setDuration(mCursor.getInt(2));
        videoItem.setSize(mCursor.getLong(1));
        videoItem.setTitle(mCursor.getString(0));
        videoItem.setWidth(mCursor.getInt(4));
        videoItem.setHeight(mCursor.getInt(5));
        // The cache file name depends only on the path, so the same video always maps to the same
        // JPEG, and later loads reuse it instead of decoding a frame again.
        String _sThumbPath = AppFolder.PATH_THUMB_CACHE + StringUtils.md5(path) + ".jpg";
        if (!new File(_sThumbPath).exists()) {
            // The micro-kind frame can be null when the file can't be decoded; then no thumb path
            // is set and nothing is written.
            Bitmap bThumb = ThumbnailUtils.createVideoThumbnail(path,
                    MediaStore.Images.Thumbnails.MICRO_KIND);
            if (bThumb != null) {
                videoItem.setThumbPath(_sThumbPath);
                saveThumb(bThumb, _sThumbPath);
            }
            if (bThumb != null) {
                // The pixels are freed right after being written to disk; the item keeps only the
                // file path.
                bThumb.recycle();
            }

        } else {
            videoItem.setThumbPath(_sThumbPath);
        }

        // Must run after setTitle, since the subtitle file is looked up by title.
        videoItem.findSubtitle();
        videoItem.setHistoryIndex(History.getInstant().getHistoryIndexOfItem(context, path));
        return videoItem;
    }

    /**
     * @brief Android not already support for reading info from multimedia like *.mkv, *avi etc format.
     * So i need this function to get media info from the file path
     */
    public static VideoItem loadInfoFromFile(Context context, File file, FFmpegMediaMetadataRetriever mmr) {
        // Returns null when the retriever rejects the path or reports no positive duration, so
        // callers must check for null; the retriever belongs to the caller and is not released
        // here.
        VideoItem item = null;
        CLog.i(tag, "Discover Video at Path: " + file.getPath());
        long lTimeMS = 0;
        try {
            mmr.setDataSource(file.getPath());

        } catch (IllegalArgumentException ex) {
            CLog.w(tag, "File at path:" + file.getPath() + " is invalid");
            return item;
        }

        try {
            // A missing or non-numeric duration leaves 0, which makes the file count as not a
            // video.
            lTimeMS = Long.parseLong(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION));

        } catch (NumberFormatException ex) {
            // no usable duration: the file is skipped below
        }


        // Example: a duration of "95000" builds a full item, while "0" or a missing value returns
        // null.
        if (lTimeMS > 0) {
            item = new VideoItem(file.getPath(), 0);
            item.setAlbum(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_ALBUM));
            item.setArtist(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_ARTIST));
            item.setDuration(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION));
            item.setAudioCodec(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_AUDIO_CODEC));
            item.setComposer(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_COMPOSER));
            item.setCopyright(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_COPYRIGHT));
            item.setCreationTime(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_CREATION_TIME));
            item.setFileName(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_FILENAME));
            item.setFrameRate(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_FRAMERATE));
            item.setGenre(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_GENRE));
            // Size arrives as text and goes through the String setSize, so unparsable text becomes
            // a 0-byte size.
            item.setSize(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_FILESIZE));
            item.setTitle(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_TITLE));
            item.setVideoCodec(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_CODEC));

            // Same thumbnail cache steps as the cursor loader, keyed by the same path.
            String _sThumbPath = AppFolder.PATH_THUMB_CACHE + StringUtils.md5(file.getPath()) + ".jpg";
            if (!new File(_sThumbPath).exists()) {
                Bitmap bThumb = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(),
                        MediaStore.Images.Thumbnails.MICRO_KIND);
                if (bThumb != null) {
                    item.setThumbPath(_sThumbPath);
                    saveThumb(bThumb, _sThumbPath);
                }
                if (bThumb != null) {
                    bThumb.recycle();
                }

            } else {
                item.setThumbPath(_sThumbPath);
            }
            item.findSubtitle();
            item.setHistoryIndex(History.getInstant().getHistoryIndexOfItem(context, file.getPath()));

        }
        return item;

    }


    /**
     * Only searches when no subtitle is attached yet, so an existing one is never replaced. The
     * candidate is "<title>.srt" in the video's folder: /movies/Film.mkv with the title "Film"
     * checks /movies/Film.srt. The match is by title, not by file name.
     */
    public void findSubtitle() {
        // look for a "<title>.srt" file next to the video
        if (getSubtitleItem() == null) {
            File _fSub = new File(path.getParent(), getTitle() + ".srt");
            CLog.i(tag, "subtitle path=" + _fSub.getPath());
            if (_fSub.exists()) {
                setSubtitleItem(new SubtitleItem(_fSub));
            }
        }
    }

    /**
     * Writes the bitmap as a full-quality JPEG, replacing any file already at that path; an
     * IOException is only printed, and the caller is not told.
     */
    private static void saveThumb(Bitmap bitmap, String filePath) {
        if (bitmap != null) {
            File file = new File(filePath);
            OutputStream fOut = null;
            try {
                fOut = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
                fOut.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean equals(Object o){
        // Equality is by URL alone, and an item with a null URL equals nothing.
        return getUrl() != null && getUrl().equals(((VideoItem)o).getUrl());
    }
}
