/*
 * Keeps a JSON registry of theme downloads in downloads.json, one object per theme id holding a
 * ThemeFile record with its status and path, and stores a raw themes listing in themes.json beside
 * it. Each update reads the whole file, changes one entry and rewrites the file pretty-printed
 * with an indent of four, while holding both the instance monitor and LOCK. ThemeDownloadTask
 * calls addDownload before fetching, updateStatus with STATUS_DOWNLOADING after the fetch,
 * markInstalled after unzipping, and updateStatus with STATUS_NEW on some failures. Only initFiles
 * sets themesFile, so it must run before the themes file is usable.
 */
package com.apps.applockIND.theme;

import android.os.Environment;

import com.apps.applockIND.model.ThemeFile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadRegistry {
    /**
     * Static monitor taken inside the synchronized methods, so read-modify-write cycles on
     * downloads.json don't interleave.
     */
    private final static Object LOCK = new Object();
    private static final DownloadRegistry INSTANCE = new DownloadRegistry();
    /**
     * Both files are set together by initFiles and stay null until it runs.
     */
    private File downloadsFile;
    private File themesFile;

    private DownloadRegistry() {
    }

    public static DownloadRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null when f is absent; otherwise it returns every line followed by a newline, so a
     * file without a trailing newline gains one.
     */
    private String readFile(final File f) throws IOException {
        if (f.exists()) {
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    text.append(line).append('\n');
                }
            }
            return text.toString();
        }
        return null;
    }

    /**
     * Falls back to "{}" so callers get an empty object: a missing file triggers initFiles and
     * returns it, and an IOException while reading also leaves it unchanged.
     */
    private synchronized String readDownloadsJson() {
        String data = "{}";
        try {
            if (downloadsFile != null && downloadsFile.exists())
                data = readFile(downloadsFile);
            else
                initFiles();
        } catch (IOException ignore) {
        }
        return data;
    }

    /**
     * Replaces the file's contents with data encoded as UTF-8; an IOException is printed and
     * dropped, so callers can't tell the write failed.
     */
    private void writeFile(File f, String data) {
        try (InputStream is = new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
             OutputStream os = new FileOutputStream(f)) {
            // For a ByteArrayInputStream, available() is the full remaining length, so one read
            // copies every byte.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            os.write(buffer);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A new id gets a fresh ThemeFile record with STATUS_READY; an existing id keeps its stored
     * fields and only has its status reset to STATUS_READY.
     */
    synchronized void addDownload(String id, String name, int version) {
        synchronized (LOCK) {
            String downloadsJson = readDownloadsJson();
            JSONObject downloadsObj = null;
            try {
                ThemeFile themeFile = new ThemeFile(id, name, version);
                themeFile.setStatus(ThemeFile.STATUS_READY);
                JSONObject newRecord = themeFile.toJson();
                // If the stored text doesn't parse, downloadsObj stays null and the
                // NullPointerException caught below skips the write, leaving the file as it was.
                downloadsObj = new JSONObject(downloadsJson);
                JSONObject currentObj = downloadsObj.optJSONObject(id);
                try {
                    if (currentObj == null)
                        downloadsObj.put(id, newRecord);
                    else {
                        currentObj.put("status", ThemeFile.STATUS_READY);
                        downloadsObj.put(id, currentObj);
                    }
                } catch (JSONException ignore) {
                }
            } catch (JSONException ignore) {
            }
            try {
                writeFile(downloadsFile, downloadsObj.toString(4));
            } catch (JSONException | NullPointerException ignore) {
            }
        }
    }

    /**
     * Overwrites themes.json with json exactly as given, without parsing it.
     */
    public void saveThemes(String json) {
        writeFile(themesFile, json);
    }

    /**
     * Builds ThemeFile objects only for entries whose recorded path exists on disk, then reverses
     * the collected list.
     */
    synchronized List<ThemeFile> getDownloads() {
        List<ThemeFile> themes = new ArrayList<>();
        synchronized (LOCK) {
            JSONObject downloads = null;
            try {
                downloads = new JSONObject(readDownloadsJson());
                Iterator<String> keys = downloads.keys();
                try {
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // A value that isn't a JSON object gives null here; the exception that
                        // follows ends the loop, keeping the themes added so far.
                        JSONObject downloadInfo = downloads.optJSONObject(key);
                        if (new File(downloadInfo.optString("path")).exists()) {
                            themes.add(new ThemeFile(downloadInfo, key));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }
            if (themes.size()>1)
                Collections.reverse(themes);
        }
        return themes;
    }

    /**
     * Derives both paths under IncApplock/.downloads in external storage and creates the folder if
     * needed; it does nothing while downloadsFile already exists.
     */
    public void initFiles() {
        if (downloadsFile == null || !downloadsFile.exists()) {
            File root = Environment.getExternalStorageDirectory();
            File downloadsDir = new File(root, "IncApplock/.downloads");
            if (!downloadsDir.exists())
                downloadsDir.mkdirs();
            downloadsFile = new File(downloadsDir, "downloads.json");
            themesFile = new File(downloadsDir, "themes.json");
        }
    }

    /**
     * Returns null when initFiles hasn't run, when the file is missing or when reading fails.
     */
    public String readThemes() {
        if (themesFile != null && themesFile.exists()) {
            try {
                return readFile(themesFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns false when id has no record or JSON handling fails; otherwise it sets
     * STATUS_INSTALLED and the absolute path, which getDownloads later checks for existence.
     */
    synchronized boolean markInstalled(String id, File path) {
        synchronized (LOCK) {
            String downloadsJson = readDownloadsJson();
            JSONObject downloadsObj;
            try {
                downloadsObj = new JSONObject(downloadsJson);
                JSONObject currentObj = downloadsObj.optJSONObject(id);
                try {
                    if (currentObj == null)
                        return false;
                    else {
                        currentObj.put("status", ThemeFile.STATUS_INSTALLED);
                        currentObj.put("path", path.getAbsolutePath());
                        downloadsObj.put(id, currentObj);
                    }
                } catch (JSONException ignore) {
                    return false;
                }
            } catch (JSONException ignore) {
                return false;
            }
            try {
                initFiles();
                writeFile(downloadsFile, downloadsObj.toString(4));
                return true;
            } catch (JSONException ignore) {
                return false;
            } catch (NullPointerException ignore) {
                return false;
            }
        }
    }

    /**
     * Same read-modify-write as markInstalled, but only the status changes; an unknown id returns
     * false without writing.
     */
    synchronized boolean updateStatus(String id, int status) {
        synchronized (LOCK) {
            String downloadsJson = readDownloadsJson();
            JSONObject downloadsObj;
            try {
                downloadsObj = new JSONObject(downloadsJson);
                JSONObject currentObj = downloadsObj.optJSONObject(id);
                try {
                    if (currentObj == null)
                        return false;
                    else {
                        currentObj.put("status", status);
                        downloadsObj.put(id, currentObj);
                    }
                } catch (JSONException ignore) {
                    return false;
                }
            } catch (JSONException ignore) {
                return false;
            }
            try {
                writeFile(downloadsFile, downloadsObj.toString(4));
                return true;
            } catch (JSONException ignore) {
                return false;
            } catch (NullPointerException ignore) {
                return false;
            }
        }
    }
}
