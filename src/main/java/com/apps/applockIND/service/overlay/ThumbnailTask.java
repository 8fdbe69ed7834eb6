/*
 * Runs on the main thread after ImageLoadTask decodes a wallpaper. It scales and centre-crops the
 * bitmap to the target size, shows it, and stores it in the shared cache, leaving only that
 * folder's entries.
 */
package com.apps.applockIND.service.overlay;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import java.util.Iterator;
import java.util.Map;

class ThumbnailTask implements Runnable {

    final Bitmap bitmap;
    final ImageLoadTask task;

    ThumbnailTask(ImageLoadTask task, Bitmap bitmap) {
        this.task = task;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        // OPTIONS_RECYCLE_INPUT recycles the full-size decode, so only the thumbnail stays in
        // memory.
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, task.width, task.height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        task.view.setImageBitmap(thumbnail);
        // Drop cached wallpapers that belong to another folder
        Iterator<Map.Entry<String, Bitmap>> it = LockOverlayLayout.bitmapCache.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Bitmap> entry = it.next();
            // Entries for the same folder in either orientation are kept; e.g. loading from /w/a
            // keeps "/w/a_1" but recycles and removes "/w/b_2".
            if (!entry.getKey().startsWith(task.file.getParentFile().getAbsolutePath() + "_")) {
                Bitmap value = entry.getValue();
                if (value != null && !value.isRecycled()) {
                    value.recycle();
                }
                it.remove();
            }
        }
        // Keyed by the layout's orientation at this moment, matching the key loadWallpaper looks
        // up.
        LockOverlayLayout.bitmapCache.put(task.file.getParentFile().getAbsolutePath() + "_" + task.layout.orientation, thumbnail);
    }
}
