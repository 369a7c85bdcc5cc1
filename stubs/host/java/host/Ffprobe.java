// Stands in for the native metadata reader of FFmpegMediaMetadataRetriever: asks Debian's ffprobe instead.
package host;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Ffprobe {

    /** Facts of a file or URL under FFmpegMediaMetadataRetriever's key names; IllegalArgumentException if unreadable. */
    public static Map<String, String> probe(String pathOrUrl) {
        if (pathOrUrl == null || pathOrUrl.isEmpty()) throw new IllegalArgumentException("no data source");
        String out;
        try {
            // Unlike the library, which probes in-process through its native code, this needs an
            // ffprobe program on the PATH. Any failure to start or run it is turned into
            // IllegalArgumentException, the exception the library's setDataSource declares.
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-print_format", "json",
                    "-show_format", "-show_streams", pathOrUrl).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            p.getOutputStream().close();
            out = read(p.getInputStream());
            if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
            if (p.exitValue() != 0) throw new IllegalArgumentException("ffprobe cannot read " + pathOrUrl);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("ffprobe failed on " + pathOrUrl, e);
        }
        Map<String, String> m = new HashMap<>();
        try {
            JSONObject root = new JSONObject(out);
            JSONObject format = root.optJSONObject("format");
            if (format == null) throw new IllegalArgumentException("no format in " + pathOrUrl);
            putTags(m, format.optJSONObject("tags"));
            String name = format.optString("filename", pathOrUrl);
            m.put("filename", name.substring(name.lastIndexOf('/') + 1));
            if (format.has("duration"))
                m.put("duration", String.valueOf(Math.round(format.getDouble("duration") * 1000)));
            if (format.has("size")) m.put("filesize", format.getString("size"));
            if (format.has("bit_rate")) m.put("bitrate", format.getString("bit_rate"));
            JSONArray streams = root.optJSONArray("streams");
            for (int i = 0; streams != null && i < streams.length(); i++) {
                JSONObject s = streams.getJSONObject(i);
                String type = s.optString("codec_type");
                if ("video".equals(type) && !m.containsKey("video_codec")) {
                    m.put("video_codec", s.optString("codec_name"));
                    m.put("video_width", String.valueOf(s.optInt("width")));
                    m.put("video_height", String.valueOf(s.optInt("height")));
                    String rate = rate(s.optString("avg_frame_rate"));
                    m.put("framerate", rate != null ? rate : rate(s.optString("r_frame_rate")));
                    JSONObject tags = s.optJSONObject("tags");
                    if (tags != null && tags.has("rotate")) m.put("rotate", tags.getString("rotate"));
                } else if ("audio".equals(type) && !m.containsKey("audio_codec")) {
                    m.put("audio_codec", s.optString("codec_name"));
                    if (s.has("channels")) m.put("channels", String.valueOf(s.optInt("channels")));
                    if (s.has("sample_rate")) m.put("sample_rate", s.optString("sample_rate"));
                }
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("unreadable ffprobe answer for " + pathOrUrl, e);
        }
        m.values().remove(null);
        return m;
    }

    private static void putTags(Map<String, String> m, JSONObject tags) throws Exception {
        if (tags == null) return;
        for (Iterator<String> it = tags.keys(); it.hasNext(); ) {
            String k = it.next();
            m.put(k.toLowerCase(java.util.Locale.ROOT), tags.getString(k));
        }
    }

    private static String rate(String fraction) {
        String[] p = fraction == null ? new String[0] : fraction.split("/");
        if (p.length != 2) return null;
        double d = Double.parseDouble(p[1]);
        if (d == 0) return null;
        double r = Double.parseDouble(p[0]) / d;
        return r == Math.rint(r) ? String.valueOf((long) r) : String.format(java.util.Locale.ROOT, "%.2f", r);
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toString("UTF-8");
    }
}
