package com.telly.groundy.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Part of the Groundy stand-in (see com.telly.groundy.Groundy): downloads a URL to a file with
 * OkHttp on the calling thread.
 */
public class DownloadUtils {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public interface DownloadProgressListener {
        void onProgress(String url, int progress);
    }

    public interface DownloadCancelListener {
        boolean shouldCancelDownload();
    }

    /**
     * Writes the body of url to dest, reporting each new whole percentage when the length is
     * known. Throws on a failed request or a non-2xx answer. When the cancel listener says so it
     * stops, deletes the partial file and returns normally; a failure deletes it too.
     */
    public static void downloadFile(Context context, String url, File dest,
                                    DownloadProgressListener progressListener,
                                    DownloadCancelListener cancelListener) throws IOException {
        Request request = new Request.Builder().url(url).build();
        boolean complete = false;
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            ResponseBody body = response.body();
            long length = body.contentLength();
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastPercent = -1;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (cancelListener != null && cancelListener.shouldCancelDownload()) {
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    int percent = length > 0 ? (int) (done * 100 / length) : -1;
                    if (percent > lastPercent && progressListener != null) {
                        lastPercent = percent;
                        progressListener.onProgress(url, percent);
                    }
                }
            }
            complete = true;
        } finally {
            if (!complete) {
                dest.delete();
            }
        }
    }
}
