/*
 * Holds the active lock-screen theme: its directory and the parsed config.json, which the getters
 * read to supply colors, fonts, style objects, wallpaper files and bitmaps. apply saves the theme
 * name and directory to the "LOCK_THEME" preferences and reloads; init reads them back and also
 * sets the display density used to scale images. reload picks the directory and hands config.json
 * to readConfig, which parses it on a background thread, so json changes some time after reload
 * returns. While json is null, the getters that check it return their defaults or null.
 */
package com.apps.applockIND.theme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;

import com.apps.applockIND.utils.AppLogger;
import com.apps.applockIND.service.LockService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class LockThemeConfig {

    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static LockThemeConfig instance = new LockThemeConfig();
    /**
     * Last name passed to reload, kept even when no config could be loaded.
     */
    private String configName = null;
    /**
     * Written from readConfig's worker thread and read by the getters; null means no usable
     * config.
     */
    private JSONObject json;
    /**
     * Base for the relative image, font and wallpaper paths in the config; null until reload sets
     * it.
     */
    private File themeDir;
    /**
     * These hold until init runs. Theme images are scaled by density / 3, so at density 2 a 300
     * px image becomes 200 px.
     */
    private float density = 1.5f;
    private float scale = 1.5f;

    private LockThemeConfig() {
    }

    /**
     * Recycles source, so callers must not use the bitmap they passed afterwards. A null or already
     * recycled input gives null, and the int casts truncate sizes.
     */
    private Bitmap scaleBitmap(Bitmap source) {
        if (source != null && !source.isRecycled()) {
            Bitmap scaled = Bitmap.createScaledBitmap(source, (int) (source.getWidth() * scale), (int) (source.getHeight() * scale), true);
            source.recycle();
            return scaled;
        }
        return null;
    }

    /**
     * Resolves name against themeDir and returns null when that file doesn't exist.
     */
    private Typeface loadTypeface(String name) {
        File file = new File(themeDir, name);
        if (file.exists()) {
            return Typeface.createFromFile(file);
        }
        return null;
    }

    /**
     * Decodes path under themeDir whether or not a config is loaded. At density exactly 3 the
     * bitmap is returned unscaled; otherwise scaleBitmap resizes it, e.g. density 1.5 gives scale
     * 0.5 and a 300x600 image becomes 150x300. Only a missing file yields defaultBitmap; a file
     * that fails to decode yields null.
     */
    public Bitmap getBitmapOrDefault(String path, Bitmap defaultBitmap) {
        AppLogger.logDebug("msg1", "0 getBitmapFor() : ");
        File imgPath = new File(themeDir, path);
        if (!imgPath.exists()) {
            return defaultBitmap;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath.getAbsolutePath());
        if (density == 3) {
            return bitmap;
        }
        return scaleBitmap(bitmap);
    }

    /**
     * Same as getBitmapOrDefault, but returns null for a null path or a missing file.
     */
    public Bitmap getBitmap(String path) {
        AppLogger.logDebug("msg1", "0 getBitmapFor() : ");
        if (path == null) return null;
        File imgPath = new File(themeDir, path);
        if (!imgPath.exists()) return null;
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath.getAbsolutePath());
        if (density == 3) {
            return bitmap;
        }
        return scaleBitmap(bitmap);
    }

    /**
     * Starts a new cached thread pool on each call and returns at once; the worker joins the
     * lines, parses them and sets json, or sets null on a read or parse error. Until the worker
     * finishes, json keeps whatever it held before.
     */
    private void readConfig(final File configFile) {
        AppLogger.logDebug("msg1", "0 readFile() : ");
        Executors.newCachedThreadPool().execute(new Runnable() {

            @Override
            public void run() {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(configFile)))) {
                    String text = "", line;
                    while ((line = reader.readLine()) != null) {
                        text += line + "\n";
                    }
                    json = new JSONObject(text);
                    return;
                } catch (IOException e) {
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                json = null;
            }
        });
    }

    /**
     * An existing fileDir takes precedence; otherwise the theme is looked up as fileName inside
     * IncApplock/.themes in external storage. A null fileName, a .themes folder that can't be
     * created, or a missing config.json clears json at once.
     */
    private void reload(String fileName, String fileDir) {
        AppLogger.logDebug("msg1", "0 reload() - fileName : " + fileName + "      path : " + fileDir);

        configName = fileName;
        if (fileName != null) {
            File root = Environment.getExternalStorageDirectory();
            File dir = new File(root, "IncApplock/.themes");
            AppLogger.logDebug("msg", "reload root : " + dir.getAbsolutePath());
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    json = null;
                    return;
                }
            }
            File themeDirectory = new File(fileDir);
            if (themeDirectory.exists()) {
                themeDir = new File(fileDir);
            } else {
                themeDir = new File(dir, fileName);
            }
            File configFile = new File(themeDir, "config.json");
            if (configFile.exists()) {
                readConfig(configFile);
            } else {
                json = null;
            }
        } else {
            json = null;
        }
    }

    /**
     * Reads a color string such as #RRGGBB through Color.parseColor; a missing key or no loaded
     * config gives defaultVal, and a string that Color.parseColor rejects throws
     * IllegalArgumentException to the caller.
     */
    private int getColor(String key, int defaultVal) {
        if (LockThemeConfig.getInstance() == null || LockThemeConfig.getInstance().json == null) {
            return defaultVal;
        }
        String colorStr = json.optString(key, null);
        if (colorStr != null) {
            return Color.parseColor(colorStr);
        }
        return defaultVal;
    }

    public static LockThemeConfig getInstance() {
        return instance;
    }

    /**
     * Returns the file named by "wallpaper" under themeDir only when the config names one and it
     * exists; otherwise returns null.
     */
    public File getWallpaperPath() {
        AppLogger.logDebug("msg1", "0 getWallpaperPath() : this.mJson == null : " + (this.json == null));
        if (json == null) return null;

        String path = json.optString("wallpaper", null);
        AppLogger.logDebug("msg1","LockThemeUtils getWallpaperPath()- path :- "+path);
        if (path != null) {
            File f = new File(themeDir, path);
            if (f.exists()) {
                AppLogger.logDebug("msg1","LockThemeUtils f path 00 :- "+f.getAbsolutePath());
                return f;
            }
        }
        return null;
    }

    /**
     * Landscape counterpart of getWallpaperPath, reading "wallpaper_land".
     */
    public File getWallpaperPathLand() {
        AppLogger.logDebug("msg1", "0 getWallpaperPathLand() : ");
        if (json == null) return null;

        String path = json.optString("wallpaper_land", null);
        AppLogger.logDebug("msg1","LockThemeUtils getWallpaperPathLand()- path :- "+path);
        if (path != null) {
            File f = new File(themeDir, path);

            if (f.exists()) {
                AppLogger.logDebug("msg1","LockThemeUtils f path :- "+f.getAbsolutePath());
                return f;
            }
        }
        return null;
    }

    /**
     * Must run before bitmaps are requested so that scale matches the screen; e.g. density 3 skips
     * scaling, and density 2.625 gives a scale of 0.875. On first use both saved values are null,
     * so json stays null.
     */
    public void init(Context context) {
        AppLogger.logDebug("msg1", "0 init() : ");
        density = context.getResources().getDisplayMetrics().density;
        scale = density / 3;
        SharedPreferences pref = context.getSharedPreferences("LOCK_THEME", Context.MODE_PRIVATE);
        reload(pref.getString("theme_config_name", null), pref.getString("theme_config_path", null));
    }

    /**
     * Saves the name and path before reloading so that init restores the same theme later.
     */
    public void apply(Context context, String configFileName, String fileDir) {
        SharedPreferences pref = context.getSharedPreferences("LOCK_THEME", Context.MODE_PRIVATE);
        pref.edit().putString("theme_config_name", configFileName)
                .putString("theme_config_path", fileDir).apply();
        reload(configFileName, fileDir);

        // Sent right after reload returns, so receivers may run before the worker has set json.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("DOWNLOAD_APPLIED"));
        LockService.sendReset(context);
    }

    public Typeface getAppNameFont() {
        if (json == null) return null;
        String typeface = json.optString("appname_text_font", null);
        if (typeface != null) {
            return loadTypeface(typeface);
        }
        return null;
    }

    public int getLockCenterTextColor(int defaultColor) {
        return this.getColor("lock_center_textcolor", defaultColor);
    }

    /**
     * Unlike getColor, reads from the given style object and doesn't require a loaded config.
     */
    public int parseColor(JSONObject style, String key, int defaultValue) {
        final String colorStr = style.optString(key, null);
        if (colorStr != null) {
            return Color.parseColor(colorStr);
        }
        return defaultValue;
    }

    /**
     * Returns defaultValue whenever no config is loaded, even if style holds the key.
     */
    public int getIntOrDefault(JSONObject style, String key, int defaultValue) {
        if (getInstance() == null || getInstance().json == null) {
            return defaultValue;
        }
        return style.optInt(key, defaultValue);
    }

    /**
     * Like getBitmap, but the path comes from "finger_print_image" and a loaded config is
     * required.
     */
    public Bitmap getFingerPrintBitmap() {
        AppLogger.logDebug("msg1", "0 getFingerPrintBitmap() : ");
        if (json == null) return null;
        String path = json.optString("finger_print_image", null);
        if (path == null) return null;
        File imgPath = new File(themeDir, path);
        if (!imgPath.exists()) return null;
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath.getAbsolutePath());
        if (density == 3) {
            return bitmap;
        }
        return scaleBitmap(bitmap);
    }

    /**
     * Returns null when no config is loaded or when "style_passcode" is absent or isn't an object.
     */
    public JSONObject getPasscodeStyle() {
        if (LockThemeConfig.getInstance() == null || LockThemeConfig.getInstance().json == null) {
            return null;
        }
        return json.optJSONObject("style_passcode");
    }

    /**
     * Same as getPasscodeStyle, for "style_pattern".
     */
    public JSONObject getPatternStyle() {
        if (LockThemeConfig.getInstance() == null || LockThemeConfig.getInstance().json == null) {
            return null;
        }
        return json.optJSONObject("style_pattern");
    }

    public int getHintFingerPrintColor() {
        return this.getColor("hint_finger_print", Color.rgb(0x0a, 0xbd, 0xe3));
    }

    public int getActionBarColor() {
        return this.getColor("action_bar_color", Color.rgb(0x0a, 0xbd, 0xe3));
    }

    public int getBottomBarColor() {
        return this.getColor("bottom_bar_color", 0xFF04071D);
    }

    public int getAppNameTextColor() {
        return this.getColor("appname_text_color", 0xFF04071D);
    }

    public int getTopBarColor() {
        return this.getColor("top_bar_color", Color.rgb(0x0a, 0xbd, 0xe3));
    }

    public int getWindowBackgroundColor() {
        return this.getColor("window_background", 0xFF04071D);
    }

    public int getMenuBgColor() {
        return this.getColor("menu_bg_color", 0xFF04071D);
    }

    public int getOverflowColor() {
        return this.getColor("overflow_color", 0xFF04071D);
    }

    public int getMenuTextColor() {
        return this.getColor("menu_text_color", Color.rgb(0x0a, 0xbd, 0xe3));
    }

    public String getConfigName() {
        return configName;
    }

    /**
     * Reads the font file name from style rather than from json, so it doesn't check for a loaded
     * config; a missing key or file gives null.
     */
    public Typeface getPasscodeHintFont(JSONObject style) {
        String name = style.optString("passcode_hint_typeface", null);
        if (name == null) {
            return null;
        }
        return loadTypeface(name);
    }

    public Typeface getPasscodeFont(JSONObject style) {
        String name = style.optString("passcode_typeface", null);
        if (name == null) {
            return null;
        }
        return loadTypeface(name);
    }

    public Typeface getPatternHintFont(JSONObject style) {
        String name = style.optString("pattern_hint_typeface", null);
        if (name == null) {
            return null;
        }
        return loadTypeface(name);
    }
}
