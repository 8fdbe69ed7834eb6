/*
 * Loads installed apps' launcher icons into ImageViews off the main thread and keeps the results
 * in a memory cache keyed by package name joined to activity name. displayImage records in
 * pendingViews the key each view last asked for, then either shows a cached bitmap at once or
 * shows the placeholder and queues a LoadTask on a 20-thread pool. The LoadTask loads and
 * downsamples the icon through loadAppIcon, caches it, and posts a DisplayTask to the main looper.
 * Both tasks compare their key with pendingViews so a recycled view never receives an outdated
 * icon. init must run before getInstance returns anything but null, while the static helpers work
 * without an instance.
 */
package com.apps.applockIND.helper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.apps.applockIND.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    /**
     * Starts at 60 and is overwritten by the constructor with 32dp in pixels. Being static, the
     * new value applies to every later loadAppIcon call.
     */
    private static int iconSize = 60;
    private static ImageLoader instance;
    private final int placeholderResId;
    private ExecutorService executor;
    /**
     * Weak keys let views that are no longer referenced drop out. Each value is the key last
     * requested for that view, so a new request for the view overwrites it and makes older
     * requests stale.
     */
    private Map<ImageView, String> pendingViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private PackageManager packageManager;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private BitmapCache memoryCache = new BitmapCache();

    private ImageLoader(Context context, int placeholderResId) {
        // Converts 32dp to pixels. For example, density 3.0 gives 96.0, which the cast turns into
        // 96.
        float px = 32 * context.getResources().getDisplayMetrics().density;
        iconSize = (int) px;
        packageManager = context.getPackageManager();
        this.placeholderResId = placeholderResId;
        // Allows at most 20 loads to run at once; further LoadTasks wait in the executor's queue.
        executor = Executors.newFixedThreadPool(20);
    }

    /**
     * Returns the icon at its intrinsic size, or null when the package is unknown or the icon is a
     * nine-patch. A BitmapDrawable hands back its own bitmap; any other drawable is drawn into a
     * new bitmap.
     */
    public static Bitmap getAppIcon(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            Drawable drawable = applicationInfo.loadIcon(packageManager);

            if (drawable instanceof NinePatchDrawable) {
                return null;
            }
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
            // Opaque drawables need no alpha channel, so they get RGB_565 (2 bytes per pixel)
            // instead of ARGB_8888 (4 bytes).
            Bitmap createBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(createBitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
            return createBitmap;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses whatever iconSize holds at the time of the call, which is 60 until init has run.
     */
    public static Bitmap loadAppIcon(PackageManager packageManager, String packageName, String activityClass) {
        return loadIcon(packageManager, packageName, activityClass, iconSize);
    }

    /**
     * Tries the activity's own icon first, then the application icon. Returns null when the
     * package is not found. Non-bitmap drawables are drawn into a size-by-size square.
     */
    public static Bitmap loadIcon(PackageManager packageManager, String packageName, String activityClass, int size) {
        Drawable drawable = null;
        // Failures of the activity lookup are swallowed on purpose so the code falls through to
        // the application icon.
        if (activityClass != null && !activityClass.isEmpty()) {
            try {
                drawable = packageManager.getActivityIcon(new ComponentName(packageName, activityClass));
            } catch (Exception unused) {
            }
        }
        if (drawable == null) {
            try {
                drawable = packageManager.getApplicationInfo(packageName, 0).loadIcon(packageManager);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (drawable == null) {
            return null;
        }
        // Vector, adaptive and other non-bitmap drawables are rendered straight into a
        // size-by-size square, so no sampling is needed.
        if (!(drawable instanceof BitmapDrawable)) {
            Bitmap createBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(createBitmap);
            drawable.setBounds(0, 0, size, size);
            drawable.draw(canvas);
            return createBitmap;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Re-encodes the bitmap as PNG so BitmapFactory can read it back with a sample size; PNG
        // ignores the quality argument of 0.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArray);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(byteArrayInputStream, null, options);
        int width = options.outWidth;
        int height = options.outHeight;
        // Example: 512x512 with size 96 halves to 256, then 128, and stops because 64 < 96.
        // The sample size is 4 and the result is 128x128.
        int sampleSize = 1;
        // find the largest power-of-two sample size that keeps both sides at least size pixels
        while (true) {
            // When an icon is already smaller than size on either side, sampleSize stays 1 and the
            // icon comes back at its own size rather than enlarged.
            if (width / 2 < size || height / 2 < size) {
                break;
            }
            width /= 2;
            height /= 2;
            sampleSize *= 2;
        }
        BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inSampleSize = sampleSize;
        // Uses a fresh stream because the bounds pass has already consumed the first one.
        return BitmapFactory.decodeStream(new ByteArrayInputStream(byteArray), null, options2);
    }

    /**
     * Returns null until init has been called.
     */
    public static ImageLoader getInstance() {
        return instance;
    }

    /**
     * Only the first call creates the loader; later calls are ignored, whatever activity they
     * pass. The launcher icon serves as the placeholder.
     */
    public static void init(Activity activity) {
        if (instance == null) {
            instance = new ImageLoader(activity, R.mipmap.ic_launcher);
        }
    }

    /**
     * Scales each axis separately, so the aspect ratio can change. For example, 100x50 scaled to
     * 60x60 uses factors 0.6 and 1.2; filtering is on to smooth the result.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(((float) width) / ((float) bitmapWidth), ((float) height) / ((float) bitmapHeight));
        return Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
    }

    /**
     * A request is stale when its view has no entry (cleared or collected) or when the view now
     * wants a different package+activity key.
     */
    private boolean isRequestStale(ImageRequest request) {
        String tagPackage = pendingViews.get(request.imageView);
        return tagPackage == null || !tagPackage.equals(request.packageName + request.activityName);
    }

    private void submitLoad(String packageName, String activityClass, ImageView imageView) {
        executor.submit(new LoadTask(new ImageRequest(packageName, activityClass, imageView)));
    }

    /**
     * Emptying pendingViews makes every queued or running request stale, so none of them updates
     * its view afterwards.
     */
    public void clearCache() {
        pendingViews.clear();
        memoryCache.clear();
    }

    /**
     * The key is recorded before the cache lookup so that any earlier load still pending for this
     * view becomes stale.
     */
    public void displayImage(String packageName, String activityName, ImageView imageView) {
        pendingViews.put(imageView, packageName + activityName);
        Bitmap bitmap = memoryCache.get(packageName + activityName);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            submitLoad(packageName, activityName, imageView);
            imageView.setImageResource(placeholderResId);
        }
    }

    private class DisplayTask implements Runnable {
        Bitmap bitmap;
        ImageRequest request;

        DisplayTask(Bitmap bitmap, ImageRequest request) {
            this.bitmap = bitmap;
            this.request = request;
        }

        @Override
        public void run() {
            // Runs on the main looper. The check is repeated because the view may have been
            // rebound while this task waited in the queue.
            if (!isRequestStale(request)) {
                if (bitmap != null) {
                    request.imageView.setImageBitmap(bitmap);
                } else {
                    // A null bitmap means the icon could not be loaded, so the placeholder stays
                    // visible.
                    request.imageView.setImageResource(placeholderResId);
                }
            }
        }
    }

    private static class ImageRequest {
        public ImageView imageView;
        String activityName;
        String packageName;

        public ImageRequest(String packageName, String activityName, ImageView imageView) {
            this.packageName = packageName;
            this.activityName = activityName;
            this.imageView = imageView;
        }
    }

    private class LoadTask implements Runnable {
        ImageRequest request;

        LoadTask(ImageRequest imageRequest) {
            request = imageRequest;
        }

        @Override
        public void run() {
            // Skips the decode entirely if the view was rebound before a pool thread picked up the
            // task.
            if (!isRequestStale(request)) {
                Bitmap bitmap = loadAppIcon(packageManager, request.packageName, request.activityName);
                // A null result is stored as well. get returns null for it, so a later
                // displayImage for the same key queues another load.
                memoryCache.put(request.packageName + request.activityName, bitmap);
                if (!isRequestStale(request)) {
                    mainHandler.post(new DisplayTask(bitmap, request));
                }
            }
        }
    }

    static class BitmapCache {
        /**
         * Access order (the third argument, true) moves an entry to the end on each get. Entries
         * leave only through clear.
         */
        private Map<String, Bitmap> map = Collections.synchronizedMap(new LinkedHashMap<>(50, 1.5f, true));

        BitmapCache() {
        }

        void clear() {
            map.clear();
        }

        /**
         * A missing key and a key stored with a null bitmap both yield null.
         */
        public Bitmap get(String key) {
            try {
                if (!map.containsKey(key)) {
                    return null;
                }
                return map.get(key);
            } catch (NullPointerException unused) {
                return null;
            }
        }

        void put(String key, Bitmap bitmap) {
            try {
                // The first value stored for a key wins, and later puts for that key are ignored.
                // Any Throwable, out-of-memory errors included, is printed rather than passed on.
                if (!map.containsKey(key)) {
                    map.put(key, bitmap);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }
}
