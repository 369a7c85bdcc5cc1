// Stands in for the native code of FFmpegMediaMetadataRetriever (wseemann.media) under Robolectric: hands on to ffprobe.
package host;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import wseemann.media.FFmpegMediaMetadataRetriever;

@Implements(FFmpegMediaMetadataRetriever.class)
public class ShadowFFmpegMediaMetadataRetriever {
    private Map<String, String> metadata;

    @Implementation
    protected void setDataSource(String path) throws IllegalArgumentException {
        metadata = null;
        metadata = Ffprobe.probe(path);
    }

    @Implementation
    protected String extractMetadata(String key) {
        return metadata == null ? null : metadata.get(key);
    }

    @Implementation
    protected void release() {
        metadata = null;
    }
}
