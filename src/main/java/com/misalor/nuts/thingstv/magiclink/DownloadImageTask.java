package com.misalor.nuts.thingstv.magiclink;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the picture at a URL off the main thread and shows it in the given view; on failure the
 * view keeps what it shows.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    /**
     * Tag for the failure log line.
     */
    private static final String TAG = DownloadImageTask.class.getSimpleName();

    private final ImageView imageView;

    public DownloadImageTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            // Only the first URL is read; any further ones are ignored.
            HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
            conn.setDoInput(true);
            conn.connect();
            try (InputStream is = conn.getInputStream()) {
                // decodeStream gives null when the bytes are not a picture, so that case reaches
                // onPostExecute like a failed download.
                return BitmapFactory.decodeStream(is);
            }
        } catch (Exception e) {
            Log.e(TAG, "download failed: " + urls[0]);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Runs on the main thread. Null means failure, and the view keeps its current picture.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
