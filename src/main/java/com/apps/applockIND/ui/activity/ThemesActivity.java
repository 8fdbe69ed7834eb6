/*
 * Hosts a five-page theme browser: onCreate shows a progress bar and asks ThemeManager to load
 * themes, and only a successful load attaches the pager adapter whose pages are ThemeListFragment
 * instances for positions 0 to 4. The bottom navigation and the pager mirror each other, since
 * tapping an item moves the pager and selecting a page checks the matching item. When started with
 * the ACTION_OPEN_THEMES action, a fresh launch notifies LockService, and back navigation first
 * brings MainActivity forward. A dialog held in the field is dismissed on pause, stop and destroy.
 */
package com.apps.applockIND.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.apps.applockIND.ATApplication;
import com.apps.applockIND.R;
import com.apps.applockIND.theme.DownloadRegistry;
import com.apps.applockIND.theme.ThemeManager;
import com.apps.applockIND.helper.AppSettings;
import com.apps.applockIND.service.LockService;
import com.apps.applockIND.ui.fragment.ThemeListFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Theme store
 */
public class ThemesActivity extends AppExitActivity {

    private final BottomNavigationView.OnNavigationItemSelectedListener navListener = new ThemeNavListener();
    private ViewPager viewPager;
    private BottomNavigationView navigationView;
    private Dialog dialog;

    @SuppressLint("WrongConstant")
    private void hideKeyboard() {
        // Only if a view has focus:
        View view = this
                .getCurrentFocus();
        if (view != null) {
            // The literal "input_method" is the value of Context.INPUT_METHOD_SERVICE, and passing
            // it as a plain string is what the WrongConstant suppression covers.
            InputMethodManager inputManager = (InputMethodManager) getSystemService("input_method");
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    0);
        }
    }

    @Override
    @SuppressLint("WrongConstant")
    public void onBackPressed() {
        // Only launches carrying this action return to MainActivity; CLEAR_TOP reuses an existing
        // MainActivity by clearing activities above it instead of stacking a new one.
        if (getIntent().getAction() != null && getIntent().getAction().equals("com.apps.applockIND.ACTION_OPEN_THEMES")) {

            startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }

        // Runs in both cases, so this activity still finishes after MainActivity is started.
        super.onBackPressed();
    }

    @Override
    @SuppressLint("WrongConstant")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings and the download registry are prepared before loadThemes runs below.
        AppSettings.init(this.getApplicationContext());

        DownloadRegistry.getInstance().initFiles();

        setContentView(R.layout.activity_themes);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        navigationView = (BottomNavigationView) findViewById(R.id.navigation);
        navigationView.setOnNavigationItemSelectedListener(navListener);

        viewPager = (ViewPager) findViewById(R.id.viewpager_theme);

        // The pager stays hidden behind the progress bar until ThemeLoadCallback.onSuccess swaps
        // their visibility.
        findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);

        // Item 1 is checked up front to match the page that onSuccess later selects with
        // setCurrentItem(1).
        navigationView.getMenu().getItem(1).setChecked(true);
        findViewById(R.id.progressbar).setVisibility(View.VISIBLE);

        // Success fills the pager; failure closes the activity.
        ThemeManager.getInstance().loadThemes(
                ThemesActivity.this, new ThemeLoadCallback());

        // A null bundle means a fresh launch rather than a recreation, so LockService is told
        // about this screen only once per launch.
        if (savedInstanceState == null) {
            String action = getIntent().getAction();
            if (action != null && action.equals("com.apps.applockIND.ACTION_OPEN_THEMES")) {
                LockService.sendShow(this.getApplicationContext(), this.getPackageName(), ThemesActivity.class.getName());
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onPause() {

        super.onPause();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (dialog != null && dialog.isShowing()) {

            dialog.dismiss();
        }
    }

    class ThemeLoadCallback implements ThemeManager.ThemeCallback {

        @Override
        @SuppressLint("WrongConstant")
        public void onSuccess() {
            findViewById(R.id.progressbar).setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            // The adapter is set only here, which is why ThemeNavListener ignores taps until
            // loading succeeds.
            viewPager.setAdapter(new ThemesPagerAdapter(
                    getSupportFragmentManager()));
            viewPager.addOnPageChangeListener(new PageChangeListener());
            // Passing false jumps straight to page 1 without a scroll animation.
            viewPager.setCurrentItem(1, false);
        }

        @Override
        public void onFailure() {
            // The no-internet toast appears only when the network is down; any other failure
            // closes the screen silently.
            if (!ATApplication.isNetworkConnected(getApplicationContext())) {
                Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_LONG).show();
            }
            finish();
        }

        class PageChangeListener implements ViewPager.OnPageChangeListener {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Page positions are used directly as menu indices, so the menu order must match
                // the page order 0 to 4.
                navigationView.getMenu().getItem(position).setChecked(true);
            }
        }
    }

    class ThemeNavListener implements BottomNavigationView.OnNavigationItemSelectedListener {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // Returning false before the adapter exists leaves the navigation selection unchanged.
            if (viewPager.getAdapter() == null) return false;
            hideKeyboard();
            // Category maps to page 0, all to 1, featured to 2, top to 3 and installed to 4; any
            // other item returns false.
            switch (item.getItemId()) {
                case R.id.navigation_theme_category:
                    viewPager.setCurrentItem(0);
                    return true;
                case R.id.navigation_theme_all:
                    viewPager.setCurrentItem(1);
                    return true;
                case R.id.navigation_theme_featured:
                    viewPager.setCurrentItem(2);
                    return true;
                case R.id.navigation_theme_top:
                    viewPager.setCurrentItem(3);
                    return true;
                case R.id.navigation_theme_installed:
                    viewPager.setCurrentItem(4);
                    return true;
            }
            return false;
        }
    }

    /**
     * FragmentPagerAdapter keeps created fragments in the FragmentManager, so getItem is called
     * only for positions without an existing fragment.
     */
    private static class ThemesPagerAdapter extends FragmentPagerAdapter {

        public ThemesPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return ThemeListFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // Must equal the five navigation cases above, or a tap could target a page that does
            // not exist.
            return 5;
        }

    }

}
