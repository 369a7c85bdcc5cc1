// Stands in for the device's MediaStore (authority "media"): indexes the videos under the emulated external storage.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Video.VideoColumns;

import java.io.File;
import java.util.Locale;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    private static final String[] VIDEO_EXTENSIONS = {"mp4", "m4v", "mkv", "avi", "3gp", "mov", "flv", "wmv",
            "mpg", "mpeg", "vob", "webm", "ts"};

    public MediaStoreProvider() {
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Scans the storage afresh, as the device's media scanner would have, and runs the query over it. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The platform MediaStore also serves audio, images and files; this one throws for any URI
        // without a "video" segment.
        if (!uri.getPathSegments().contains("video")) {
            throw new IllegalArgumentException("Only video is indexed: " + uri);
        }
        // The platform keeps a lasting database fed by its scanner. Here an in-memory table is
        // rebuilt on every query, so _id values are assigned afresh each time.
        final SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER,"
                + " duration INTEGER, width INTEGER, height INTEGER, date_modified INTEGER)");
        index(db, Environment.getExternalStorageDirectory());
        return new CursorWrapper(db.query("video", projection, selection, selectionArgs, null, null, sortOrder)) {
            @Override
            public void close() {
                super.close();
                db.close();
            }
        };
    }

    private void index(SQLiteDatabase db, File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.getName().startsWith(".")) continue;
            if (f.isDirectory()) {
                index(db, f);
                continue;
            }
            String name = f.getName();
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            if (!java.util.Arrays.asList(VIDEO_EXTENSIONS).contains(ext)) continue;
            ContentValues v = new ContentValues();
            v.put(VideoColumns.DATA, f.getPath());
            v.put(VideoColumns.DISPLAY_NAME, name);
            v.put(VideoColumns.SIZE, f.length());
            v.put(VideoColumns.DATE_MODIFIED, f.lastModified() / 1000);
            try {
                Map<String, String> facts = Ffprobe.probe(f.getPath());
                v.put(VideoColumns.DURATION, toLong(facts.get("duration")));
                v.put(VideoColumns.WIDTH, toLong(facts.get("video_width")));
                v.put(VideoColumns.HEIGHT, toLong(facts.get("video_height")));
            } catch (IllegalArgumentException unreadable) {
                // indexed without media facts, as the scanner does for a file it cannot parse
            }
            db.insert("video", null, v);
        }
    }

    private static Long toLong(String s) {
        return s == null ? null : Long.valueOf(s);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The platform provider accepts inserts, updates and deletes; all three throw here.
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
