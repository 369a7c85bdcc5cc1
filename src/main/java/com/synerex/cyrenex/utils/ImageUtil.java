package com.synerex.cyrenex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bridalio.utils.CLog;
import com.mxnplayer.android.R;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads a picture from a file path or an http URL into an ImageView off the main thread; the
 * placeholder (type 0 thumbnail, 1 poster) shows until it arrives or if it cannot be read.
 */
public class ImageUtil {
    private static ImageUtil instant;
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static ImageUtil getInstant() {
        if (instant == null) instant = new ImageUtil();
        return instant;
    }

    public void loadImage(final String pathOrUrl, final ImageView imageView, int type) {
        imageView.setImageResource(type == 0 ? R.drawable.ic_thumb_file : R.drawable.ic_movie);
        imageView.setTag(R.id.iv_thumb, pathOrUrl);
        if (pathOrUrl == null) return;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) {
                        InputStream in = new URL(pathOrUrl).openStream();
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    } else {
                        bitmap = BitmapFactory.decodeFile(pathOrUrl);
                    }
                } catch (Exception e) {
                    CLog.w("ImageUtil", pathOrUrl + ": " + e);
                }
                final Bitmap result = bitmap;
                if (result != null) handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A recycled row may have been given another picture meanwhile.
                        if (pathOrUrl.equals(imageView.getTag(R.id.iv_thumb))) imageView.setImageBitmap(result);
                    }
                });
            }
        });
    }
}
