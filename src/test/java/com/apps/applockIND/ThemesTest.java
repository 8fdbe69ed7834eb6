/*
 * End-to-end Robolectric tests of the theme store. Before each test, a local HTTP stub starts
 * serving files under stubs/server/data, and the app is pointed at it through the applock.server
 * system property. The tests then drive ThemesActivity, ThemeDetailActivity and LockActivity only
 * through their views and menus. A theme's card is found by waiting until the matching
 * ThemeListFragment's RecyclerView has bound rows, then matching a row's tv_theme_name text; this
 * lets tests act on lists that fill asynchronously. The scenarios cover download and apply, the
 * offline catalogue, a failed download, deleting the active theme, a download racing a delete,
 * per-tab loading and search.
 */
package com.apps.applockIND;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.apps.applockIND.helper.AppSettings;
import com.apps.applockIND.model.ThemeBean;
import com.apps.applockIND.theme.DownloadRegistry;
import com.apps.applockIND.theme.LockThemeConfig;
import com.apps.applockIND.theme.ThemeManager;
import com.apps.applockIND.ui.activity.LockActivity;
import com.apps.applockIND.ui.activity.ThemeDetailActivity;
import com.apps.applockIND.ui.activity.ThemesActivity;
import com.apps.applockIND.ui.fragment.ThemeListFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

import stubserver.StubServer;

/**
 * The tall h1200dp screen lets the RecyclerView lay out more rows at once, and find() can only see
 * rows that are laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ThemesTest extends AppTestCase {
    private HttpServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; the actual port is read back from getAddress
        // for the base URL.
        server = StubServer.start(new File("stubs/server/data"), 0);
        // Set before any activity is built, so every request in the test goes to the stub.
        System.setProperty("applock.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopServer() {
        // stop(0) closes the server without waiting for open exchanges; the property is cleared so
        // no later test inherits this base URL.
        server.stop(0);
        System.clearProperty("applock.server");
    }

    @Test
    public void downloadedThemeAppliedShowsOnLockScreen() {
        ThemesActivity themes = openThemes();
        // A theme that is not yet downloaded carries the NEW tag on its card in the list at page
        // position 1.
        assertEquals("NEW", ((TextView) card(themes, 1, "Ocean").findViewById(R.id.im_theme_tag)).getText().toString());
        downloadAndApply(themes, "Ocean");
        // Once the download finishes, no notification is left behind.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        assertEquals(View.VISIBLE, card(themes, 1, "Ocean").findViewById(R.id.btn_apply_theme).getVisibility());

        // Waits for the applied theme's config to load before the lock screen is built, since the
        // lock screen reads its colours when it is created.
        waitFor(() -> LockThemeConfig.getInstance().getPasscodeStyle() != null);
        AppSettings.savePasscode("1234", 4);
        AppSettings.setLockType(1);
        Activity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        // Both colours must come from the applied theme, checked on the toolbar and on the
        // passcode title.
        assertEquals(0xFF0D47A1, ((ColorDrawable) lock.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(0xFFE3F2FD, ((TextView) lock.findViewById(R.id.passcode_lock_title)).getCurrentTextColor());
        ImageView wallpaper = lock.findViewById(R.id.bg_lock);
        // The wallpaper arrives later than the colours, so the test waits for the drawable rather
        // than asserting it at once.
        waitFor(() -> wallpaper.getDrawable() != null);
    }

    @Test
    public void offlineUsesTheSavedCatalogue() {
        // The first open fetches the catalogue so that a copy exists; the activity is finished so
        // the next open is a fresh instance.
        openThemes().finish();
        server.stop(0);
        // With both the server and every network gone, the second screen can only show the saved
        // copy.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        ThemesActivity themes = Robolectric.buildActivity(ThemesActivity.class).setup().get();
        // Read from themes.json at once: no request, so no wait for one.
        assertNotNull(((ViewPager) themes.findViewById(R.id.viewpager_theme)).getAdapter());
        // Starting a download while offline must put the no_internet text on screen.
        card(themes, 1, "Sunset").findViewById(R.id.fab_download_theme).performClick();
        waitFor(() -> shows(themes.getWindow().getDecorView(), app.getString(R.string.no_internet)));
    }

    @Test
    public void failedDownloadOffersTheDownloadAgain() {
        ThemesActivity themes = openThemes();
        // The server stops only after the list has loaded, so the card is shown but its download
        // request fails.
        server.stop(0);
        card(themes, 1, "Sunset").findViewById(R.id.fab_download_theme).performClick();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification is posted as soon as the download starts, before the request has
        // failed.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // After the failure, the notification is removed and the card goes back to offering the
        // download.
        waitFor(() -> shadowOf(notifications).getAllNotifications().isEmpty());
        waitFor(() -> card(themes, 1, "Sunset").findViewById(R.id.progressbar).getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, card(themes, 1, "Sunset").findViewById(R.id.fab_download_theme).getVisibility());
    }

    @Test
    public void deletingTheActiveThemeRestoresTheDefault() {
        ThemesActivity themes = openThemes();
        ThemeDetailActivity detail = downloadAndApply(themes, "Neon");
        assertEquals("Neon", LockThemeConfig.getInstance().getConfigName());
        // A downloaded theme lives in its own folder under IncApplock/.themes on external storage;
        // here that folder is Neon.
        File folder = new File(Environment.getExternalStorageDirectory(), "IncApplock/.themes/Neon");
        assertTrue(folder.isDirectory());

        // Deletes through the detail screen's menu, which is where the active theme is removed.
        shadowOf(detail).clickMenuItem(R.id.menu_delete);
        // No config name means the default look is back in force.
        assertNull(LockThemeConfig.getInstance().getConfigName());
        assertFalse(folder.exists());
        // After the download the list for 4 holds Neon at index 1; after the delete it is back to
        // a single entry.
        assertEquals(1, ThemeManager.getInstance().getThemes(4).size());
        // The detail screen's button reverts from apply to download once its theme is gone.
        waitFor(() -> ((TextView) detail.findViewById(R.id.btn_apply_theme)).getText().toString().equals(app.getString(R.string.btn_theme_download)));
    }

    @Test
    public void downloadFromACardWhileAnotherThemeIsDeleted() throws InterruptedException {
        ThemesActivity themes = openThemes();
        downloadAndApply(themes, "Neon");
        // Neon's bean is taken now, while it is still in the list, so the delete thread can remove
        // it later.
        ThemeBean neon = ThemeManager.getInstance().getThemes(4).get(1);
        // Finds the thread named groundy, on which the test then expects the download's task to
        // block.
        Thread groundy = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("groundy")).findFirst().get();
        // The delete is inside the registry when the download's task reaches it.
        Semaphore inside = new Semaphore(0), go = new Semaphore(0);
        Thread delete = new Thread(() -> {
            // While this monitor is held, any code that synchronizes on the same registry instance
            // must wait until the delete finishes.
            synchronized (DownloadRegistry.getInstance()) {
                inside.release();
                go.acquireUninterruptibly();
                ThemeManager.getInstance().deleteTheme(app, neon);
            }
        });
        delete.setDaemon(true);
        delete.start();
        // The click waits until the monitor is really held, so the download's task is certain to
        // meet the lock rather than slip past it.
        inside.acquire();
        // Without an item animator each change binds the card's own views again.
        list(themes, 1).setItemAnimator(null);
        card(themes, 1, "Sunset").findViewById(R.id.fab_download_theme).performClick();
        // Confirms the task is parked on the registry's lock and has not run ahead: the thread is
        // BLOCKED with DownloadRegistry in its stack.
        waitFor(() -> groundy.getState() == Thread.State.BLOCKED && Arrays.toString(groundy.getStackTrace()).contains("DownloadRegistry"));
        // Even while its task is blocked, the card must already show its progress bar.
        waitFor(() -> card(themes, 1, "Sunset").findViewById(R.id.progressbar).getVisibility() == View.VISIBLE);
        go.release();
        // The join is bounded at ten seconds, and isAlive then shows whether the delete actually
        // finished instead of hanging.
        delete.join(10000);
        assertFalse(delete.isAlive());
        // Sunset's download still completes after Neon's deletion: the apply button appears and
        // the progress bar is hidden again.
        waitFor(() -> card(themes, 1, "Sunset").findViewById(R.id.btn_apply_theme).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, card(themes, 1, "Sunset").findViewById(R.id.progressbar).getVisibility());
    }

    @Test
    public void aTabShowsItsThemesOnlyOnceTheyReachTheUiThread() throws InterruptedException {
        ThemesActivity themes = openThemes();
        ((ViewPager) themes.findViewById(R.id.viewpager_theme)).setCurrentItem(3, false);
        // Takes the fragment whose position argument is 3; its root view is the RecyclerView whose
        // adapter is checked.
        RecyclerView.Adapter<?> top = ((RecyclerView) themes.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ThemeListFragment && f.getArguments().getInt("position") == 3).findFirst().get().getView()).getAdapter();
        // The Top tab's themes load on their own thread while the UI thread does not run.
        Thread.sleep(500);
        // The main looper is not idled during the sleep, so results posted back to the UI thread
        // wait and the adapter still holds its single initial item.
        assertEquals(1, top.getItemCount());
        // Once the UI thread runs, the loaded theme reaches the adapter and the count goes from 1
        // to 2.
        waitFor(() -> top.getItemCount() == 2);
    }

    @Test
    public void searchShowsOnlyMatchingThemes() {
        ThemesActivity themes = openThemes();
        RecyclerView list = list(themes, 1);
        // The SearchView is the action view of the toolbar's menu_search item.
        SearchView search = (SearchView) ((Toolbar) themes.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).getActionView();
        // The upper-case query must still match Sunset, and Sunset must be the only row left.
        search.setQuery("SUN", true);
        waitFor(() -> list.getAdapter().getItemCount() == 1 && find(list, "Sunset") != null);
        search.setQuery("xyz", true);
        // A query with no match must show the no_theme text inside the list itself.
        waitFor(() -> shows(list, app.getString(R.string.no_theme)));
    }

    private ThemesActivity openThemes() {
        ThemesActivity themes = Robolectric.buildActivity(ThemesActivity.class).setup().get();
        ViewPager pager = themes.findViewById(R.id.viewpager_theme);
        // An adapter on the pager means the catalogue has reached the screen, from the server or
        // from the saved copy.
        waitFor(() -> pager.getAdapter() != null);
        return themes;
    }

    /** Opens the theme's detail screen from its card, downloads the theme there and applies it. */
    private ThemeDetailActivity downloadAndApply(ThemesActivity themes, String name) {
        // The click only starts the detail screen through an intent; the test builds that activity
        // from the recorded intent.
        card(themes, 1, name).performClick();
        ThemeDetailActivity detail = Robolectric.buildActivity(ThemeDetailActivity.class,
                shadowOf(themes).getNextStartedActivity()).setup().get();
        TextView button = detail.findViewById(R.id.btn_apply_theme);
        // The first click downloads; the label changes to btn_theme_apply when the download is
        // done, and the second click applies the theme.
        button.performClick();
        waitFor(() -> button.getText().toString().equals(app.getString(R.string.btn_theme_apply)));
        button.performClick();
        return detail;
    }

    /** The list on page position of the themes screen, once it has loaded. */
    private RecyclerView list(ThemesActivity themes, int position) {
        // A one-element array lets the lambda store its result, since a captured local must be
        // effectively final.
        RecyclerView[] list = new RecyclerView[1];
        waitFor(() -> {
            // Every poll scans all fragments again, because the pager can create or replace them;
            // if several match, the last one wins.
            for (Fragment fragment : themes.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ThemeListFragment && fragment.getArguments().getInt("position") == position) {
                    list[0] = (RecyclerView) fragment.getView();
                }
            }
            // The list is ready only when at least one row is bound and has a name view.
            return list[0] != null && list[0].getChildCount() > 0 && list[0].getChildAt(0).findViewById(R.id.tv_theme_name) != null;
        });
        return list[0];
    }

    private View card(ThemesActivity themes, int position, String name) {
        // Each call looks the list up again, so the row returned is the one bound at that moment
        // and not a view recycled since.
        waitFor(() -> find(list(themes, position), name) != null);
        return find(list(themes, position), name);
    }

    /**
     * Searches only the children currently laid out and returns null when the named theme is off
     * screen or not bound yet.
     */
    private static View find(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row with no tv_theme_name passes null to shows, which returns false, so such rows
            // are simply skipped.
            if (shows(list.getChildAt(i).findViewById(R.id.tv_theme_name), name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Whether view or a view inside it is a visible TextView showing text. */
    private static boolean shows(View view, String text) {
        // isShown also requires every ancestor to be visible and the view to be attached, so text
        // under a hidden parent does not count.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        // The instanceof test is part of the loop condition, so a view that is not a group ends at
        // once; groups are searched depth first.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
