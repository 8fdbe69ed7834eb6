/*
 * Decodes a wallpaper file off the main thread and hands the result back for display.
 * LockOverlayLayout.startLoadImage submits one task to a single-thread executor. run opens the
 * file and decodes it with BitmapFactory. If that yields a bitmap, it posts a ThumbnailTask on the
 * layout's main handler, which crops, shows and caches it. The stream is closed whether decoding
 * succeeds or throws.
 */
package com.apps.applockIND.service.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class ImageLoadTask implements Runnable {
    /**
     * Target size comes from the view's measured size, or the display size when the view has not
     * been laid out yet.
     */
    final File file;
    final ImageView view;
    final int width;
    final int height;
    final LockOverlayLayout layout;

    ImageLoadTask(LockOverlayLayout layout, File file, int width, int height, ImageView view) {
        this.layout = layout;
        this.file = file;
        this.width = width;
        this.height = height;
        this.view = view;
    }

    @Override
    public void run() {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(this.file);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            // A null bitmap means the file could not be decoded; nothing is posted, so the view
            // keeps whatever image it had.
            if (bitmap != null) {
                layout.mainHandler.post(new ThumbnailTask(this, bitmap));
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Failures to open or decode are swallowed; the wallpaper simply stays unchanged.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
        } catch (Throwable th) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
        }
    }
}
