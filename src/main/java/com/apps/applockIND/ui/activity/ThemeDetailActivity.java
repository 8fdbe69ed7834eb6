/*
 * Shows one lock-screen theme: an auto-scrolling pager of preview images and an apply button. The
 * button's label and enabled state follow whether the theme is applied, installed, downloading or
 * has an update. The theme arrives as a JSON string in the "THEME" extra and is parsed into a
 * ThemeBean; a JSONException ends the activity. Clicking the button either starts a download
 * through ATApplication or applies the installed theme through LockThemeConfig. DownloadReceiver
 * updates the button and the ThemeBean from local DOWNLOAD_* broadcasts for this theme, and the
 * menu's delete item is shown only for an installed theme.
 */
package com.apps.applockIND.ui.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;

import com.apps.applockIND.ATApplication;
import com.apps.applockIND.AutoScrollViewPager;
import com.apps.applockIND.R;
import com.apps.applockIND.helper.DeviceUtils;
import com.apps.applockIND.model.ThemeBean;
import com.apps.applockIND.theme.LockThemeConfig;
import com.apps.applockIND.theme.ThemeManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ThemeDetailActivity extends AppExitActivity{

    /**
     * Parsed in onCreate and then changed in place by DownloadReceiver, so later clicks and menu
     * preparation see the latest download state.
     */
    private ThemeBean theme;
    private Button applyButton;
    /**
     * Final, so the instance registered in registerDownloadReceiver is the same one unregistered
     * in onDestroy.
     */
    private final BroadcastReceiver receiver = new DownloadReceiver();
    private ThemePagerAdapter pagerAdapter;

    @Override
    @SuppressLint({"WrongConstant"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            // Only a JSONException raised while parsing this extra is caught; it finishes the
            // activity before the receiver is registered.
            theme = new ThemeBean(new JSONObject(getIntent().getStringExtra("THEME")));

            applyButton = (Button) findViewById(R.id.btn_apply_theme);

            setTitle(theme.getName());

            // The checks run in order and later ones override earlier ones. An applied theme with
            // an update available is re-enabled and shows the update label. An applied theme that
            // is not installed stays disabled but shows the download label.
            final String curTheme = LockThemeConfig.getInstance().getConfigName();

            if (curTheme != null && curTheme.equals(theme.getName())) {
                applyButton.setEnabled(false);
                applyButton.setText(R.string.btn_theme_applied);
            }

            if (!theme.isInstalled()) {
                applyButton.setText(R.string.btn_theme_download);
            }

            if (theme.isUpdateAvailable()) {
                applyButton.setEnabled(true);
                applyButton.setText(R.string.btn_theme_update);
            }

            applyButton.setOnClickListener(new ApplyClickListener());

            AutoScrollViewPager viewPager = (AutoScrollViewPager) findViewById(R.id.viewpager_theme);

                viewPager.startAutoScroll();
                viewPager.setInterval(3000);
                viewPager.setCycle(true);
                viewPager.setStopScrollWhenTouch(true);

            // Each preview string becomes one pager page, loaded by Glide in instantiateItem.
            pagerAdapter = new ThemePagerAdapter(this, theme.getPreviews());
            viewPager.setAdapter(pagerAdapter);

            // Registered only after theme is parsed, because every DownloadReceiver branch reads
            // theme. invalidateOptionsMenu then lets onPrepareOptionsMenu show delete for an
            // installed theme.
            registerDownloadReceiver();
            androidx.core.app.ActivityCompat.invalidateOptionsMenu(this);

        } catch (JSONException e) {
            e.printStackTrace();

            finish();
        }
    }

    private void registerDownloadReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            // Registered on the application context's LocalBroadcastManager; onDestroy unregisters
            // through the same context.
            filter.addAction("DOWNLOAD_APPLIED");
            filter.addAction("DOWNLOAD_COMPLETED");
            filter.addAction("DOWNLOAD_DELETED");
            filter.addAction("DOWNLOAD_FAILED");
            filter.addAction("DOWNLOAD_STARTED");
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint({"WrongConstant"})
    private void showSnackbarRes(int resId) {
        // Both snackbar helpers anchor on the pager view; the pager adapter also calls
        // showSnackbarRes when an image fails to load.
        Snackbar.make(findViewById(R.id.viewpager_theme), resId, Snackbar.LENGTH_LONG).show();
    }

    @SuppressLint({"WrongConstant"})
    private void showSnackbar(String message) {
        Snackbar.make(findViewById(R.id.viewpager_theme), message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Because getItemPosition returns POSITION_NONE, this rebuilds every page, so the previews
        // are reloaded for the new configuration.
        if (pagerAdapter != null) pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.theme, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        try {
            // Wrapped in try/catch so that a failure to unregister still lets super.onDestroy run.
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() != R.id.menu_delete) {
            return super.onOptionsItemSelected(item);
        } else {
            // If the theme being deleted is the current one, the lock config is first reset by
            // applying a null name and path; ThemeManager then deletes the theme.
            String curTheme = LockThemeConfig.getInstance().getConfigName();

            if (curTheme != null && curTheme.equals(theme.getName())) {
                LockThemeConfig.getInstance().apply(this, null, null);
            }

            ThemeManager.getInstance().deleteTheme(this, theme);

            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_delete);
        if (item == null) {
            return super.onPrepareOptionsMenu(menu);
        }

        // Delete is offered only for an installed theme; DownloadReceiver updates that flag before
        // it invalidates the menu.
        item.setVisible(theme.isInstalled());
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    class ApplyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // A theme that is not installed, or has an update, needs a download; if a download is
            // already running, the click does nothing.
            if (!theme.isInstalled() || theme.isUpdateAvailable()) {
                if (!theme.isDownloading()) {
                    // A result of 0 leaves the button enabled and shows nothing. Any other result
                    // is shown as a snackbar and disables the button until a DOWNLOAD_* broadcast
                    // changes it again.
                    int resId = ((ATApplication) getApplication()).startThemeDownload(theme);
                    if (resId != 0) {
                        Bundle bundle = new Bundle();
                        bundle.putString("state", "download_started");
                        bundle.putString("name", theme.getName());

                        showSnackbarRes(resId);

                        view.setEnabled(false);
                        return;
                    }
                    return;
                }
                return;
            }

            // Otherwise the theme is installed with no update, and it is applied by name and local
            // path.
            LockThemeConfig.getInstance().apply(getApplicationContext(), theme.getName(), theme.getLocalPath());

            showSnackbar(getString(R.string.theme_applied, theme.getName()));


            Bundle params = new Bundle();

            params.putString("name", theme.getName());

        }
    }

    class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every branch except DOWNLOAD_APPLIED needs a THEME_ID extra and compares it with
            // theme.getId(), so broadcasts about other themes are ignored. A missing long extra
            // reads as -1.
            if (intent.getAction().equals("DOWNLOAD_COMPLETED") && intent.hasExtra("THEME_ID")) {

                if (intent.getLongExtra("THEME_ID", -1) != theme.getId()) return;

                String localPath = intent.getStringExtra("THEME_PATH");

                applyButton.setText(R.string.btn_theme_apply);
                applyButton.setEnabled(true);
                theme.setLocalPath(localPath);
                theme.setDownloading(false);
                theme.setInstalled(true);
                // Records the downloaded version as the local version in the bean.
                theme.setLocalVersion(theme.getVersion());

            } else if (intent.getAction().equals("DOWNLOAD_FAILED") && intent.hasExtra("THEME_ID")) {

                if (intent.getLongExtra("THEME_ID", -1) != theme.getId()) return;

                applyButton.setText(R.string.btn_theme_download);
                applyButton.setEnabled(true);
                theme.setDownloading(false);
                theme.setInstalled(false);
                // FAILED and STARTED return early, so the menu is not refreshed for them.
                // COMPLETED and DELETED fall through to invalidateOptionsMenu, so the delete item
                // follows the new installed flag.
                return;
            } else if (intent.getAction().equals("DOWNLOAD_STARTED") && intent.hasExtra("THEME_ID")) {

                if (intent.getLongExtra("THEME_ID", -1) != theme.getId()) return;

                applyButton.setText(R.string.btn_theme_downloading);
                applyButton.setEnabled(false);
                theme.setDownloading(true);
                theme.setInstalled(false);
                return;

            } else if (intent.getAction().equals("DOWNLOAD_DELETED") && intent.hasExtra("THEME_ID")) {

                if (intent.getLongExtra("THEME_ID", -1) != theme.getId()) return;

                applyButton.setEnabled(true);
                applyButton.setText(R.string.btn_theme_download);
                theme.setDownloading(false);
                theme.setInstalled(false);
            } else if (intent.getAction().equals("DOWNLOAD_APPLIED")) {

                // DOWNLOAD_APPLIED carries no theme id: each open detail screen compares the
                // now-current config name with its own theme.
                String curTheme = LockThemeConfig.getInstance().getConfigName();

                if (curTheme != null && curTheme.equals(theme.getName())) {
                    applyButton.setEnabled(false);
                    applyButton.setText(R.string.btn_theme_applied);
                } else {
                    // For a theme that is not current, an installed theme shows apply, or update
                    // when one is available. A theme that is not installed ends with btn_buy, or
                    // with btn_buyat followed by the "price" extra when present; either label
                    // replaces the download text set just before.
                    if (!theme.isInstalled()) {
                        applyButton.setText(R.string.btn_theme_download);
                    }

                    if (theme.isInstalled()) {
                        applyButton.setEnabled(true);
                        applyButton.setText(theme.isUpdateAvailable() ? R.string.btn_theme_update : R.string.btn_theme_apply);
                    } else if (getIntent().hasExtra("price")) {
                        applyButton.setText(getString(R.string.btn_buyat) + getIntent().getStringExtra("price"));
                    } else {
                        applyButton.setText(R.string.btn_buy);
                    }
                    // Only an APPLIED event for this theme reaches the menu refresh below; for
                    // other themes the branch returns here.
                    return;
                }
            } else return;
            androidx.core.app.ActivityCompat.invalidateOptionsMenu(ThemeDetailActivity.this);
        }
    }

    private static class ThemePagerAdapter extends PagerAdapter {

        /**
         * Keeps the activity so Glide can be bound to it and so showSnackbarRes can be called on
         * load failure.
         */
        private final ThemeDetailActivity activity;
        private final List<String> themeImages;
        private final LayoutInflater inflater;

        ThemePagerAdapter(ThemeDetailActivity activity, List<String> themeImages) {
            this.activity = activity;
            this.themeImages = themeImages;
            this.inflater = this.activity.getLayoutInflater();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return themeImages.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page instead of
            // keeping existing ones.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated with attachToRoot false and then added by hand below, since a PagerAdapter
            // adds the page view to the container itself.
            View itemView = inflater.inflate(R.layout.adapter_theme_thumb, container, false);

            final ImageView thumb = (ImageView) itemView.findViewById(R.id.im_theme_thumb);
            final View progressBar = itemView.findViewById(R.id.progressbar);

            // The memory cache is skipped, while DiskCacheStrategy.ALL keeps copies on disk, so a
            // recreated page reloads from disk. The primary colour shows as a placeholder until
            // the image arrives.
            RequestBuilder<Drawable> requestBuilder = Glide.with(activity)
                    .load(themeImages.get(position))
                    .apply(new RequestOptions()
                            .placeholder(R.color.colorPrimary)
                            .dontAnimate().skipMemoryCache(true));

            requestBuilder.listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    progressBar.setVisibility(View.GONE);
                    thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    if (!ATApplication.isNetworkConnected(activity))
                        activity.showSnackbarRes(R.string.no_internet);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    progressBar.setVisibility(View.GONE);
                    return false;
                }
            });

            // Uses the drawable from DeviceUtils.createIconDrawable when loading fails.
            requestBuilder.diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(DeviceUtils.createIconDrawable(activity))
                    .into(thumb);

            container.addView(itemView);

            return itemView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key object, so an identity
            // comparison is enough.
            return view == object;
        }
    }
}
