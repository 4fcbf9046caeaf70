package com.elnorex.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads the image at a URL into an ImageView on a background thread. The view keeps its current
 * image when the download or decoding fails.
 *
 */
public class DownloadTask extends AsyncTask<String, Void, Bitmap> {
    private ImageView imageView;

    public DownloadTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            InputStream in = new URL(urls[0]).openStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) imageView.setImageBitmap(bitmap);
    }
}
