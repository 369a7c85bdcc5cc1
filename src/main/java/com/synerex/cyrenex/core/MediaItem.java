package com.synerex.cyrenex.core;

import com.synerex.cyrenex.subtitle.SubtitleItem;
import com.synerex.cyrenex.utils.StringUtils;

import java.io.Serializable;

/**
 * A playable item: its URL (or file path), its type (0 file, 2 network stream) and the media facts
 * read from it. The duration is kept in milliseconds; getDuration() gives it as display text.
 */
@SuppressWarnings("serial")
public class MediaItem implements Serializable {
    private String url;
    private int type;
    private String title;
    private String fileName;
    private int duration;
    private int width;
    private int height;
    private int bitRate;
    private int channels;
    private int sampleRate;
    private String frameRate;
    private String audioCodec;
    private String videoCodec;
    private SubtitleItem subtitleItem;
    private long historyIndex;

    public MediaItem(String url, int type) {
        this.url = url;
        this.type = type;
    }

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }

    public int getType() { return type; }

    /** The title, or the file name without its extension when none was read. */
    public String getTitle() {
        if (title != null && title.length() > 0) return title;
        String name = getFileName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public void setTitle(String title) { this.title = title; }

    /** The file name, or the last part of the URL when none was read. */
    public String getFileName() {
        String name = StringUtils.getLastBitFromUrl(fileName != null ? fileName : url);
        return name == null ? "" : name;
    }

    public void setFileName(String fileName) { this.fileName = fileName; }

    public String getDuration() { return StringUtils.convertMS(duration); }

    public void setDuration(int ms) { this.duration = ms; }

    public void setDuration(String ms) {
        try {
            this.duration = (int) Long.parseLong(ms);
        } catch (NumberFormatException e) {
            this.duration = 0;
        }
    }

    public int getWidth() { return width; }

    public void setWidth(int width) { this.width = width; }

    public int getHeight() { return height; }

    public void setHeight(int height) { this.height = height; }

    public int getBitRate() { return bitRate; }

    public void setBitRate(int bitRate) { this.bitRate = bitRate; }

    public int getChannels() { return channels; }

    public void setChannels(int channels) { this.channels = channels; }

    public int getSampleRate() { return sampleRate; }

    public void setSampleRate(int sampleRate) { this.sampleRate = sampleRate; }

    public String getFrameRate() { return frameRate; }

    public void setFrameRate(String frameRate) { this.frameRate = frameRate; }

    public String getAudioCodec() { return audioCodec; }

    public void setAudioCodec(String audioCodec) { this.audioCodec = audioCodec; }

    public String getVideoCodec() { return videoCodec; }

    public void setVideoCodec(String videoCodec) { this.videoCodec = videoCodec; }

    public SubtitleItem getSubtitleItem() { return subtitleItem; }

    public void setSubtitleItem(SubtitleItem subtitleItem) { this.subtitleItem = subtitleItem; }

    public long getHistoryIndex() { return historyIndex; }

    public void setHistoryIndex(long historyIndex) { this.historyIndex = historyIndex; }
}
