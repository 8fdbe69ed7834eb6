/*
 * Background task that decodes the wallpaper file at full size. If decoding succeeds, it posts a
 * ThumbnailPoster to the activity's main-thread handler, which scales the image and shows it. It
 * holds the target size, view and orientation that the poster reads. Open and decode failures are
 * swallowed, so the view stays as it was.
 */
package com.apps.applockIND.ui.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class ThumbnailLoader implements Runnable {
    final LockActivity activity;
    final File file;
    final int width, height;
    final ImageView view;
    final int orientation;

    ThumbnailLoader(LockActivity activity, File file, int width, int height,
                    ImageView view, int orientation) {
        this.activity = activity;
        this.file = file;
        this.width = width;
        this.height = height;
        this.view = view;
        this.orientation = orientation;
    }

    @Override
    public void run() {
        final InputStream fileStream;
        Bitmap loaded;
        try {
            fileStream = new FileInputStream(file);
            try {
                // Decoded at full resolution; scaling to the view size happens later on the main
                // thread.
                loaded = BitmapFactory.decodeStream(fileStream);
                // A null result, as for an unreadable image, posts nothing.
                if (loaded != null) {
                    activity.handler.post(new ThumbnailPoster(this, loaded));
                }
            } catch (Exception e) {
            } finally {
                try {
                    // The stream is closed whether or not decoding worked.
                    fileStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        } catch (Exception e) {

        }
    }
}
