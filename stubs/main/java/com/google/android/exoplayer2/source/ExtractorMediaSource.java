// Stand-in for ExoPlayer r2.0.4 ExtractorMediaSource: reads a local file's facts through FFmpegMediaMetadataRetriever.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import wseemann.media.FFmpegMediaMetadataRetriever;

public final class ExtractorMediaSource implements MediaSource {
    private final Uri uri;

    /** eventListener is taken as an Object: the stand-in reports no load events. */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
                                Handler eventHandler, Object eventListener) {
        // dataSourceFactory, extractorsFactory and eventHandler are ignored, and only the Uri's
        // path is used, so only local files can be read, unlike ExoPlayer, which opens the Uri
        // through the given data source.
        this.uri = uri;
    }

    @Override
    public long prepareSource(List<Format> formats) throws IOException {
        String path = uri.getPath();
        new RandomAccessFile(path, "r").close(); // a missing file fails as it would when opened
        FFmpegMediaMetadataRetriever mmr = new FFmpegMediaMetadataRetriever();
        try {
            mmr.setDataSource(path);
            String video = mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_CODEC);
            String audio = mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_AUDIO_CODEC);
            String duration = mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION);
            int bitrate = number(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VARIANT_BITRATE));
            if (video != null) {
                String rate = mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_FRAMERATE);
                formats.add(new Format("video", "video/" + video, video, bitrate,
                        number(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)),
                        number(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)),
                        rate == null ? Format.NO_VALUE : Float.parseFloat(rate), Format.NO_VALUE, Format.NO_VALUE, null));
            }
            if (audio != null) {
                formats.add(new Format("audio", "audio/" + audio, audio, Format.NO_VALUE, Format.NO_VALUE,
                        Format.NO_VALUE, Format.NO_VALUE, number(mmr.extractMetadata("channels")),
                        number(mmr.extractMetadata("sample_rate")),
                        mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_LANGUAGE)));
            }
            if (formats.isEmpty() || duration == null) {
                // This is a plain IOException here, whereas ExoPlayer throws its
                // UnrecognizedInputFormatException subclass.
                throw new IOException("None of the available extractors could read the stream.");
            }
            return Long.parseLong(duration);
        } catch (IllegalArgumentException e) {
            throw new IOException("None of the available extractors could read the stream.", e);
        } finally {
            mmr.release();
        }
    }

    private static int number(String value) {
        return value == null ? Format.NO_VALUE : Integer.parseInt(value);
    }
}
