/*
 * Takes a photo with the front camera, turns it upright, stamps a watermark on it and saves it as
 * a JPEG, then hands the file path and record to IntruderRepository. Calls must come in order:
 * prepare() records the screen orientation and opens and configures the camera. Next,
 * startCapture() starts a preview on an off-screen texture and requests autofocus. The autofocus
 * callback launches PictureTask, whose picture callback calls saveIntruderPhoto. The capturing
 * flag spans that whole chain, from startCapture to the end of the save. releaseCamera() frees the
 * camera and texture, and every step is skipped when intruder capture is turned off in
 * AppSettings.
 */
package com.apps.applockIND.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import com.apps.applockIND.R;
import com.apps.applockIND.db.IntruderRepository;
import com.apps.applockIND.model.IntruderRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class IntruderCamera {
    /**
     * Path relative to the external storage root; the leading dot makes the folder hidden on most
     * file browsers.
     */
    private static final String INTRUDER_DIR = "IncApplock/.intruders";
    /**
     * Must be set before a photo is saved: saveIntruderPhoto stores the file path in it and queues
     * it. If it is null, setPath throws and the outer catch drops the save silently.
     */
    public IntruderRecord record;
    private Camera camera;
    // 0 when the device is in portrait, 1 otherwise
    private int orientation;
    /**
     * True from startCapture until the save finishes or fails; it blocks a second capture and
     * blocks openCamera while set.
     */
    private boolean capturing = false;

    private Context context;

    private final IntruderRepository repository;
    /**
     * Preview target that needs no visible view; it is created in openCamera and released in
     * releaseCamera.
     */
    private SurfaceTexture previewTexture;

    public IntruderCamera(Context context) {
        this.context = context;
        this.repository = new IntruderRepository(context);
    }

    /**
     * Returns null when intruder capture is off; the mkdirs result is not checked here, but
     * saveIntruderPhoto checks again before writing.
     */
    private File getIntruderDir() {
        if (!AppSettings.isCatchIntruderEnabled()) {
            return null;
        }

        File dir = new File(Environment.getExternalStorageDirectory(), INTRUDER_DIR);

        if (dir.exists()) {
            return dir;
        }

        dir.mkdirs();

        return dir;
    }

    /**
     * The first pass keeps sizes whose width/height is within 0.1 of the requested ratio and picks
     * the one nearest the requested height. For a 1920x1080 request (ratio 1.78), 1280x720 differs
     * by 360 and 1920x1080 by 0, so 1920x1080 wins, while 640x480 (ratio 1.33) is skipped. The
     * second pass runs only if nothing matched the ratio. A null list returns null.
     */
    private static Camera.Size chooseBestSize(List<Camera.Size> choices, int width, int height) {
        double aspectRatio = (double) width / height;
        double bestSizeDiff = Double.MAX_VALUE; // best difference to the requested height
        Camera.Size bestSize = null;
        if (choices == null)
            return null;

        for (Camera.Size size : choices) {
            double ratioDiff = Math.abs((double) size.width / size.height - aspectRatio);

            // close enough to the aspect ratio and nearer to the requested height
            if (ratioDiff <= 0.1 && Math.abs(size.height - height) < bestSizeDiff) {
                bestSizeDiff = Math.abs(size.height - height);
                bestSize = size;
            }
        }

        if (bestSize != null) {
            return bestSize;
        }

        // no size matches the aspect ratio, so just take the one nearest to the requested height
        for (Camera.Size size : choices) {
            if (Math.abs(size.height - height) < bestSizeDiff) {
                bestSizeDiff = Math.abs(size.height - height);
                bestSize = size;
            }
        }
        return bestSize;
    }

    private void openCamera() {
        if (!AppSettings.isCatchIntruderEnabled()) {
            return;
        }

        if (capturing || camera != null) {
            return;
        }

        try {
            // Picks a front-facing camera; when none is found, Camera.open() opens the default
            // camera.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);

                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    camera = Camera.open(i);
                }
            }

            if (camera == null) {
                camera = Camera.open();
            }
        } catch (Exception e) {
            if (camera != null) {
                camera.release();
            }

            camera = null;

            e.printStackTrace();

            return;
        }

        if (camera == null) {
            return;
        }

        Camera.Parameters cameraParameters = camera.getParameters();

        configureCamera(cameraParameters);

        previewTexture = new SurfaceTexture(10);

        // The 1x1 buffer keeps the off-screen preview as small as possible; it is only set on API
        // 15 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            previewTexture.setDefaultBufferSize(1, 1);
        }
    }

    private void configureCamera(Camera.Parameters cameraParameters) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Display height is passed as the width, so a 1080x2340 portrait screen asks for a size
        // 2340 wide by 1080 high.
        Camera.Size bestSize = chooseBestSize(cameraParameters.getSupportedPreviewSizes(), displayMetrics.heightPixels, displayMetrics.widthPixels);

        int width = bestSize.width;
        int height = bestSize.height;

        // On devices flagged by DeviceUtils the preview size is replaced with fixed DeviceUtils
        // values, while the picture size stays the chosen size.
        if (DeviceUtils.isD2Device()) {
            width = DeviceUtils.HEIGHT;
            height = DeviceUtils.WIDTH;
        }

        cameraParameters.setPreviewSize(width, height);
        cameraParameters.setPictureSize(bestSize.width, bestSize.height);

        // If the parameters are rejected, the exception is swallowed and capture goes on.
        try {
            camera.setParameters(cameraParameters);
        } catch (Exception e) {
        }
    }

    // Prepare camera
    public void prepare() {
        // Recorded here and used later by saveIntruderPhoto to decide the rotation.
        orientation = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 0 : 1;

        openCamera();
    }

    public void saveIntruderPhoto(byte[] bytes) {
        File intruderDir = getIntruderDir();
        if (intruderDir == null || (!intruderDir.exists() && !intruderDir.mkdirs())) {
            capturing = false;
            return;
        }

        // Names have one-second resolution, so two photos saved in the same second write to the
        // same file.
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        File outputFile = new File(intruderDir, "Picture_" + timestamp + ".jpg");

        try {
            Bitmap originalBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            int width = originalBitmap.getWidth();
            int height = originalBitmap.getHeight();

            // A landscape image taken in portrait is turned 270 degrees, and a portrait image
            // taken in landscape is turned 90 degrees; for example, 1920x1080 in portrait becomes
            // 1080x1920.
            if (width > height && orientation == 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(270);
                originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, width, height, matrix, true);
            } else if (width < height && orientation == 1) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, width, height, matrix, true);
            }

            Bitmap watermarkedBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Bitmap watermarkBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.selfie_watermark);

            Canvas canvas = new Canvas(watermarkedBitmap);
            canvas.drawBitmap(originalBitmap, 0, 0, null);
            // The watermark sits at the top-right corner, 20 px in from the right edge and 20 px
            // down from the top.
            canvas.drawBitmap(watermarkBitmap, originalBitmap.getWidth() - watermarkBitmap.getWidth() - 20, 20, null);

            // Try-with-resources closes the stream even if compress fails; JPEG quality is 90.
            try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                watermarkedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            }

            try {
                originalBitmap.recycle();
                watermarkedBitmap.recycle();
                watermarkBitmap.recycle();
            } catch (Exception e) {
            }

            // The path and record are placed on the repository before message 1 is sent to its
            // saveHandler.
            if (outputFile.exists()) {
                repository.pendingPath = outputFile.getAbsolutePath();
                Message msg = new Message();
                msg.what = 1;
                record.setPath(outputFile.getAbsolutePath());
                repository.pendingRecord = record;
                repository.saveHandler.sendMessage(msg);
            }
        } catch (Exception e) {
        }

        // Reached after success or a swallowed failure, so the next startCapture is not blocked.
        capturing = false;
    }

    /**
     * Clearing both fields means a second call does nothing; any exception while releasing is
     * ignored.
     */
    public void releaseCamera() {
        try {
            if (camera != null) {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            if (previewTexture != null) {
                previewTexture.release();
                previewTexture = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Relies on prepare() having opened the camera; if camera is null, the exception is caught and
     * capturing is reset.
     */
    public void startCapture() {
        if (AppSettings.isCatchIntruderEnabled()) {
            try {
                if (!capturing) {
                    capturing = true;
                    //capture
                    camera.setPreviewTexture(previewTexture);
                    camera.startPreview();
                    // The photo is taken only once the autofocus callback runs, whether or not
                    // focus succeeded.
                    camera.autoFocus(new AutoFocusListener());
                }
            } catch (Exception e) {
                e.printStackTrace();
                capturing = false;
            }
        }
    }

    /**
     * Waits 250 ms and calls takePicture from the background thread; on failure it clears
     * capturing and releases the camera.
     */
    static class PictureTask extends AsyncTask<Object, Object, Object> {
        final IntruderCamera owner;

        PictureTask(IntruderCamera intruderCamera) {
            this.owner = intruderCamera;
        }

        @Override
        protected Object doInBackground(Object... args) {
            try {
                SystemClock.sleep(250L);
                this.owner.camera.takePicture(null, null, new PictureTakenListener(this));
            } catch (Exception e) {
                e.printStackTrace();
                this.owner.capturing = false;
                this.owner.releaseCamera();
            }
            return null;
        }

        static class PictureTakenListener implements Camera.PictureCallback {
            final PictureTask task;

            PictureTakenListener(PictureTask task) {
                this.task = task;
            }

            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                try {
                    // Stops the preview before saving; the camera stays open until releaseCamera
                    // is called.
                    camera.stopPreview();
                } catch (Exception e) {
                }
                task.owner.saveIntruderPhoto(data);
            }
        }
    }

    class AutoFocusListener implements Camera.AutoFocusCallback {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Ignores the success flag and always starts the picture task.
            new PictureTask(IntruderCamera.this).execute();
        }
    }

}
