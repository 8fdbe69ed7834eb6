/*
 * Keeps the singleton catalogue of downloadable themes for the theme screens. loadThemes gets the
 * catalogue JSON either from the copy saved in DownloadRegistry (when offline) or over HTTP
 * through Retrofit and an OkHttp client with a disk cache. On every successful path the themes
 * list is replaced through parseResponse, which also rebuilds the category, premium-key and
 * id-to-product-key collections. invalidateThemeWithLocal then overlays each theme's download
 * state from DownloadRegistry. getThemes slices the list for each tab position, and deleteTheme
 * removes a theme's local files and resets its state in the list, in the registry and for
 * broadcast listeners.
 */
package com.apps.applockIND.theme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.apps.applockIND.ATApplication;
import com.apps.applockIND.Constants;
import com.apps.applockIND.utils.AppLogger;
import com.apps.applockIND.api.AllInOneApi;
import com.apps.applockIND.model.ThemeBean;
import com.apps.applockIND.model.ThemeFile;

import androidx.collection.SparseArrayCompat;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import retrofit2.Retrofit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final ThemeManager INSTANCE = new ThemeManager();
    /**
     * A TreeSet keeps categories unique and sorted, so the category headers come out in
     * alphabetical order.
     */
    private final Set<String> categories = new TreeSet<>();
    private final Set<String> premiumKeys = new TreeSet<>();
    private final List<ThemeBean> themes = new ArrayList<>();
    /**
     * Maps a pro theme's id, cast to int, to its product key.
     */
    private SparseArrayCompat<String> themeNames = new SparseArrayCompat<>();

    private ThemeManager() {
    }

    /**
     * Deletes depth-first because File.delete cannot remove a non-empty directory. Any exception
     * ends the walk silently, and whatever has not yet been deleted stays on disk.
     */
    private void deleteRecursive(File file) {
        try {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File child : files) {
                    deleteRecursive(child);
                }
            }
            file.delete();
        } catch (Exception e) {
        }
    }

    /**
     * Builds a flat list: for each category, a header ThemeBean made from the current time and the
     * category name, followed by every theme in that category. A theme in two categories appears
     * twice, e.g. categories {Dark, Nature} with theme A in both give [Dark, A, Nature, A].
     */
    private List<ThemeBean> getCategoryThemes() {
        List<ThemeBean> results = new ArrayList<>();
        AppLogger.logDebug("msg", "List<ThemeBean> getCategoryThemes - results :- " + results);

        for (String category : categories) {
            results.add(new ThemeBean(System.currentTimeMillis(), category));
            for (ThemeBean theme : themes) {
                if (theme.getCategories().contains(category)) {
                    results.add(theme);
                }
            }
        }
        return results;
    }

    public static ThemeManager getInstance() {
        return INSTANCE;
    }

    /**
     * Matches downloads to themes by comparing the theme id as a string, e.g. id 42 with key "42".
     * STATUS_NEW clears both flags, STATUS_INSTALLED copies the path and version, and any other
     * status counts as downloading. Themes with no download record keep the flags they were parsed
     * with.
     */
    private void invalidateThemeWithLocal() {
        List<ThemeFile> dlThemes = DownloadRegistry.getInstance().getDownloads();
        AppLogger.logDebug("msg", "invalidateThemeWithLocal() - dlThemes :- " + dlThemes);

        for (ThemeBean theme : themes) {
            for (ThemeFile download : dlThemes) {
                if (download.key.equals(theme.getId() + "")) {
                    if (download.status == ThemeFile.STATUS_NEW) {
                        theme.setInstalled(false);
                        theme.setDownloading(false);
                    } else
                        //already installed
                        if (download.status == ThemeFile.STATUS_INSTALLED) {
                            theme.setInstalled(true);
                            theme.setLocalPath(download.path);
                            theme.setDownloading(false);
                            theme.setLocalVersion(download.version);
                        }
                        //download is in progress
                        else {
                            theme.setInstalled(false);
                            theme.setDownloading(true);
                        }
                }
            }
        }
    }

    //parse themes json
    private List<ThemeBean> parseResponse(JSONObject response) {
        AppLogger.logDebug("msg", "List<ThemeBean> parseResponse - JSONObject :- " + response);

        // These collections are cleared even when response is null, so a null response empties
        // them.
        categories.clear();
        premiumKeys.clear();
        themeNames.clear();

        //adfree
        premiumKeys.add("premium_adfree");

        List<ThemeBean> parsedThemes = new ArrayList<>();

        if (response != null) {
            JSONArray jsonThemes = response.optJSONArray("themes");

            // Each entry is parsed separately, so a malformed entry is skipped by the catch while
            // the rest are kept.
            for (int i = 0; i < jsonThemes.length(); i++) {
                try {
                    ThemeBean theme = new ThemeBean(jsonThemes.getJSONObject(i));
                    parsedThemes.add(theme);
                    categories.addAll(theme.getCategories());

                    // Pro themes without a product key are still listed but add nothing to
                    // premiumKeys or themeNames.
                    if (theme.isPro() && theme.getProductKey() != null) {
                        premiumKeys.add(theme.getProductKey());
                        themeNames.put((int) theme.getId(), theme.getProductKey());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return parsedThemes;
    }

    public void deleteTheme(Context context, ThemeBean theme) {
        // Themes with no local path have nothing on disk, so the call does nothing.
        if (theme.getLocalPath() == null) {
            return;
        }
        long themeId = theme.getId();
        File file = new File(theme.getLocalPath());
        if (file.exists()) {
            deleteRecursive(file);
        }
        // Resets the object passed in; the loop below also resets the first list entry with the
        // same id and clears its path.
        theme.setInstalled(false);
        for (ThemeBean listed : themes) {
            if (listed.getId() == themeId) {
                listed.setDownloading(false);
                listed.setInstalled(false);
                listed.setLocalPath(null);
                break;
            }
        }
        // Setting the registry status back to STATUS_NEW makes the next invalidateThemeWithLocal
        // mark this theme as not installed.
        DownloadRegistry.getInstance().updateStatus(themeId + "", ThemeFile.STATUS_NEW);
        // Broadcasts only within the app, carrying the long id as THEME_ID.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("DOWNLOAD_DELETED").putExtra("THEME_ID",
                themeId));
    }

    /**
     * Position 0 gives the list grouped by category, 1 the full list, 2 Featured, 3 Top, and any
     * other value Installed. For example, position 5 yields the built-in Default entry followed by
     * the installed themes.
     */
    public List<ThemeBean> getThemes(int position) {
        if (position == 0) {
            return getCategoryThemes();
        } else if (position == 1) {
            // Returns the internal list itself, so the caller sees the clear and refill done by a
            // later load.
            return themes;
        }
        List<ThemeBean> list = new ArrayList<>();
        String tab = position == 2 ? "Featured" : position == 3 ? "Top" : "Installed";
        if (tab.equalsIgnoreCase("Installed")) {
            // The built-in theme has id -1 and an asset thumbnail, and it always heads the
            // Installed tab.
            list.add(new ThemeBean(-1, "Default", "file:///android_asset/themes/thumb.jpg"));
        }
        for (ThemeBean theme : themes) {
            if (tab.equalsIgnoreCase("Top") || tab.equalsIgnoreCase("Featured")) {
                // Featured and Top membership depends only on whether the theme's showIn contains
                // the tab name.
                if (theme.getShowIn().contains(tab)) {
                    list.add(theme);
                }
            } else if (tab.equalsIgnoreCase("Installed")) {
                if (theme.isInstalled()) {
                    list.add(theme);
                }
            }
        }
        return list;
    }

    public void loadThemes(final Activity activity, final ThemeCallback listener) {
        // When offline with a readable saved copy, the method finishes synchronously and onSuccess
        // runs on the caller's thread. If no copy is saved or parsing throws, it goes on to the
        // HTTP request, which the interceptor then limits to the cache.
        boolean isNetworkConnected = ATApplication.isNetworkConnected(activity);

        //loading cache theme
        if (!isNetworkConnected) {
            try {
                String savedThemes = DownloadRegistry.getInstance().readThemes();
                if (savedThemes != null) {
                    JSONObject response = new JSONObject(savedThemes);

                    themes.clear();
                    themes.addAll(parseResponse(response));
                    invalidateThemeWithLocal();

                    listener.onSuccess();

                    // Done
                    return;
                }
            } catch (Exception e) {

            }
        }

        // The Retrofit instance and its OkHttp client are built again on every call.
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl(Constants.server());
        // Answers on the main thread, as Retrofit does by itself only where it detects Android.
        retrofitBuilder.callbackExecutor(androidx.core.content.ContextCompat.getMainExecutor(activity));
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

        // A 10 MiB (10,485,760 bytes) HTTP response cache is kept in the app's cache directory.
        clientBuilder.cache(new okhttp3.Cache(activity.getCacheDir(), 10 * 1024 * 1024));
        clientBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {


                AppLogger.logDebug("msg", "ThemeManager - BASE_URL :- " + Constants.server());

                Request request = chain.request();

                AppLogger.logDebug("msg", "ThemeManager - request :- " + request);

                // Connectivity is checked again for each request because it may have changed since
                // loadThemes began.
                boolean isNetworkConnected = ATApplication.isNetworkConnected(activity);
                Request.Builder requestBuilder = request.newBuilder();

                if (isNetworkConnected) {
                    // While online, a cached response up to 600 seconds (10 minutes) old is
                    // accepted.
                    requestBuilder.header("Cache-Control", "public, max-age=" + (60 * 10));
                } else {
                    // While offline, OkHttp may only answer from its cache, accepting entries up
                    // to 604,800 seconds (7 days) stale. A cache miss returns a 504 response
                    // instead of using the network.
                    requestBuilder.header(
                            "Cache-Control",
                            "public, only-if-cached, max-stale=" + (60 * 60 * 24 * 7));
                }

                request = requestBuilder.build();

                return chain.proceed(request);
            }
        });

        retrofitBuilder.client(clientBuilder.build());

        Retrofit retrofit = retrofitBuilder.build();

        AllInOneApi api = retrofit.create(AllInOneApi.class);
        retrofit2.Call<ResponseBody> themesCall = api.fetchAllInOne();

        // Runs asynchronously, and both callbacks arrive on the main executor set above.
        themesCall.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                // A transport failure is reported straight away without trying the saved copy.
                listener.onFailure();
            }

            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                AppLogger.logDebug("msg", "Call<ResponseBody> :- " + call);
                AppLogger.logDebug("msg", "ThemeManager - retrofit2.Response<ResponseBody> :- " + response);

                try {
                    JSONObject json = null;

                    // A successful body is saved pretty-printed (indent 4) for offline use. Any
                    // unsuccessful response, such as a 504 from an offline cache miss, falls back
                    // to the saved copy.
                    if (response.isSuccessful()) {
                        //save json
                        json = new JSONObject(response.body().string());
                        DownloadRegistry.getInstance().saveThemes(json.toString(4));
                    }
                    //loading cache theme
                    else {
                        String savedThemes = DownloadRegistry.getInstance().readThemes();
                        if (savedThemes != null) {
                            json = new JSONObject(savedThemes);
                        }
                    }
                    // json is still null only when the response failed and no saved copy exists.
                    if (json != null) {
                        themes.clear();
                        themes.addAll(parseResponse(json));
                        invalidateThemeWithLocal();

                        listener.onSuccess();
                    } else {
                        listener.onFailure();
                    }

                } catch (Exception e) {
                    // Body read or JSON parse errors are reported as failure.
                    e.printStackTrace();

                    listener.onFailure();
                }
            }
        });
    }


    //Callback for the result of loading themes
    public interface ThemeCallback {
        /**
         * Called after the themes list and its download state have been refreshed.
         */
        void onSuccess();

        void onFailure();
    }

}
