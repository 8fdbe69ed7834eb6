package com.apps.applockIND.theme;

import android.os.Bundle;
import android.os.Environment;

import com.apps.applockIND.utils.AppLogger;
import com.apps.applockIND.model.ThemeBean;
import com.apps.applockIND.model.ThemeFile;
import com.telly.groundy.GroundyTask;
import com.telly.groundy.TaskResult;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Downloads a theme zip into the external cache "Zip" folder and unpacks it under
 * IncApplock/.themes/<theme name>. Progress is recorded in DownloadRegistry, and every result
 * carries THEME_ID.
 */
public class ThemeDownloadTask extends GroundyTask {

    /**
     * Creates path/filename along with any missing parents. An existing directory is left as is,
     * and a failed mkdirs is not reported.
     */
    private void createDirectory(String path, String filename) {
        File file = new File(path, filename);
        if (!file.isDirectory()) {
            file.mkdirs();
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks before the comparison. The appended separator
     * stops a sibling such as ".themes2" matching ".themes", and it makes base itself count as
     * outside. For example, base /x/.themes and f /x/.themes/../y resolve to /x/y, so the result
     * is false.
     */
    private boolean isInsideDirectory(File base, File f) throws java.io.IOException {
        return f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
    }

    /**
     * Deletes only regular files. A missing path or a directory is left alone, and errors are
     * swallowed.
     */
    private void deleteFile(final File f) {
        try {
            if (f.exists()) {
                if (f.isFile())
                    f.delete();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns false on the first exception. Entries already written stay on disk, so a false
     * result can leave a partly unpacked theme.
     */
    private boolean unzip(String zipFile, File dst) {
        //open the zip file stream
        try (InputStream fileStream = new FileInputStream(zipFile);
             ZipInputStream stream = new ZipInputStream(fileStream)) {
            //create a buffer to improve copy performance later.
            byte[] buffer = new byte[1024];
            AppLogger.logDebug("msg", "zin :- " + stream);
            ZipEntry zipEntry = null;
            //now iterate through each item in the stream. The get next
            //entry call will return a ZipEntry for each file in the
            //stream
            while ((zipEntry = stream.getNextEntry()) != null) {
                //Once we get the entry from the stream, the stream is
                //pointing to that entry's data, so there is
                //no need to worry about iterating through the data
                //and tracking when we hit the end of the entry

                if (zipEntry.isDirectory()) {
                    //if the entry is a directory, make the directory
                    createDirectory(dst.getAbsolutePath(), zipEntry.getName());
                    continue;
                }

                //Otherwise we are dealing with a file so we open
                //an output stream for the file and write out it's
                //data, then close the output stream.
                File outFile = new File(dst, zipEntry.getName());
                // skip entries that would be written outside the target directory
                if (!outFile.getCanonicalPath().startsWith(dst.getCanonicalPath() + File.separator)) {
                    // An entry that resolves outside dst is skipped silently and the remaining
                    // entries are still unpacked.
                    continue;
                }
                // Makes the entry's parent folders first so that nested names such as "img/a.png"
                // can be opened. If creation fails, the FileOutputStream below throws and unzip
                // returns false.
                try {
                    File entryPath = new File(zipEntry.getName());
                    if (entryPath.getParent() != null)
                        createDirectory(dst.getAbsolutePath(), entryPath.getParent());
                } catch (Exception e) {
                }
                FileOutputStream fileOut = new FileOutputStream(outFile);
                // The zip stream returns -1 at the end of the current entry, so this loop copies
                // exactly one entry even through the buffer.
                BufferedInputStream in = new BufferedInputStream(stream);
                // Only out is closed, which flushes and closes fileOut. The zip stream
                // stays open for the next entry.
                try (BufferedOutputStream out = new BufferedOutputStream(fileOut)) {
                    int count;
                    while ((count = in.read(buffer, 0, 1024)) >= 0)
                        out.write(buffer, 0, count);
                }
                stream.closeEntry();
            }
        } catch (Exception e) {
            AppLogger.logWarning("Decompress", "unzip : " + e);
            //we had an error we didn't deal with.
            return false;
        }

        return true;
    }

    /* Reports the download progress together with the theme id and name. */
    public void sendProgress(int progress, long themeId, String themeName) {
        // Progress is sent with the theme id and name so it can be matched to one theme.
        Bundle resultData = new Bundle();
        resultData.putLong("THEME_ID", themeId);
        resultData.putString("THEME_NAME", themeName);
        updateProgress(progress, resultData);
    }

    @Override
    protected TaskResult doInBackground() {
        // Defaults to -1L and is put on every result under THEME_ID.
        long themeId = this.getLongArg("THEME_ID", -1L);
        try {
            JSONObject jsonData = new JSONObject(getStringArg("THEME"));
            ThemeBean themeBean = new ThemeBean(jsonData);

            AppLogger.logDebug("msg", "themeBean :- " + themeBean);

            // The registry is keyed by the bean id as a string, while results carry themeId.
            String key = String.valueOf(themeBean.getId());
            String themeName = themeBean.getName();
            String url = themeBean.getUrl();

            // The entry is recorded as READY before anything is fetched. Later steps update it by
            // the same key.
            DownloadRegistry.getInstance().addDownload(key, themeName, themeBean.getVersion());

            File zipDir = new File(getContext().getExternalCacheDir(), "Zip");
            AppLogger.logDebug("msg", "zipDir :- " + zipDir);
            if (!zipDir.exists()) {
                zipDir.mkdirs();
            }

            // The millisecond suffix gives repeated downloads of one theme distinct files, named
            // like "theme_ <name>_<millis>.zip".
            File zipFile = new File(zipDir, "theme_ " + themeName + "_" + System.currentTimeMillis() + ".zip");
            AppLogger.logDebug("msg", "zipFile :- " + zipFile);
            // themeName comes from the JSON input. A name holding separators or ".." could leave
            // zipDir, so the task stops before downloading.
            if (!isInsideDirectory(zipDir, zipFile)) {
                TaskResult taskResult = failed();
                taskResult.add("THEME_ID", themeId);
                return taskResult;
            }

            com.telly.groundy.util.DownloadUtils.downloadFile(getContext(), url, zipFile, new com.telly.groundy.util.DownloadUtils.DownloadProgressListener() {
                @Override
                public void onProgress(String path, int progress) {
                    sendProgress(progress, themeId, themeName);
                }
            }, new CancelChecker());

            if (isQuitting()) {
                return cancelled();
            }
            DownloadRegistry.getInstance().updateStatus(key, ThemeFile.STATUS_DOWNLOADING);

            File root = Environment.getExternalStorageDirectory();
            File themesDir = new File(root, "IncApplock/.themes/");
            File unzipAt = new File(themesDir, themeName);

            AppLogger.logDebug("msg", "unzipAt :- " + unzipAt);
            // The same containment rule applies to the unpack folder. The zip is deleted and the
            // status is reset to NEW.
            if (!isInsideDirectory(themesDir, unzipAt)) {
                TaskResult taskResult = failed();
                taskResult.add("THEME_ID", themeId);
                DownloadRegistry.getInstance().updateStatus(key, ThemeFile.STATUS_NEW);
                deleteFile(zipFile);
                return taskResult;
            }
            if (!unzipAt.exists()) {
                if (!unzipAt.mkdirs()) {
                    TaskResult taskResult = failed();
                    taskResult.add("THEME_ID", themeId);
                    return taskResult;
                }
            }
            // The status is reset to NEW here, but the zip file is kept.
            if (!unzip(zipFile.getAbsolutePath(), unzipAt)) {
                TaskResult taskResult = failed();
                taskResult.add("THEME_ID", themeId);
                DownloadRegistry.getInstance().updateStatus(key, ThemeFile.STATUS_NEW);
                return taskResult;
            }

            TaskResult taskResult = succeeded();
            taskResult.add("THEME_PATH", unzipAt.getAbsolutePath());
            taskResult.add("THEME_NAME", themeName);
            taskResult.add("THEME_ID", themeId);
            // Stores the absolute unpack path. getDownloads lists only entries whose path exists.
            DownloadRegistry.getInstance().markInstalled(key, unzipAt);
            deleteFile(zipFile);
            return taskResult;

        } catch (Exception e) {
            e.printStackTrace();

            TaskResult taskResult = failed();
            taskResult.add("THEME_ID", themeId);
            return taskResult;
        }
    }

    /**
     * Answers with the task's isQuitting() value each time it is asked.
     */
    class CancelChecker implements com.telly.groundy.util.DownloadUtils.DownloadCancelListener {
        @Override
        public boolean shouldCancelDownload() {
            return ThemeDownloadTask.this.isQuitting();
        }
    }
}
