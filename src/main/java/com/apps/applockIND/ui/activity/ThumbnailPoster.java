/*
 * Runs on the main thread. It scales the decoded bitmap to the loader's size, sets it on the view
 * and updates the shared LockOverlayLayout.bitmapCache so that only the current wallpaper folder's
 * entries remain. The key format, folder path plus "_" plus orientation, matches the lookup in
 * LockActivity.loadBackground.
 */
package com.apps.applockIND.ui.activity;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import com.apps.applockIND.service.overlay.LockOverlayLayout;

import java.util.Iterator;
import java.util.Map;

class ThumbnailPoster implements Runnable {
    final Bitmap source;

    final ThumbnailLoader loader;

    ThumbnailPoster(ThumbnailLoader loader, Bitmap source) {
        this.loader = loader;
        this.source = source;
    }

    @Override
    public void run() {
        // Crops from the centre to exactly width by height; the recycle option frees the full-size
        // source bitmap.
        Bitmap thumb = ThumbnailUtils.extractThumbnail(source,
                loader.width, loader.height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        loader.view.setImageBitmap(thumb);
        // Drop cached bitmaps that belong to another wallpaper folder
        for (Iterator<Map.Entry<String, Bitmap>> it = LockOverlayLayout.bitmapCache.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Bitmap> bitmapEntry =  it.next();
            // The prefix test keeps both orientations of the current folder: "folderA_1" and
            // "folderA_2" stay, while "folderB_1" is recycled and removed.
            if (!bitmapEntry.getKey().startsWith(loader.file.getParentFile().getAbsolutePath() + "_")) {
                Bitmap cached = bitmapEntry.getValue();
                if (cached != null && !cached.isRecycled()) cached.recycle();
                it.remove();
            }
        }
        // Stored after pruning, so the new entry cannot be removed in the same pass.
        LockOverlayLayout.bitmapCache.put(loader.file.getParentFile().getAbsolutePath() +
                "_" + loader.orientation, thumb);
    }
}
