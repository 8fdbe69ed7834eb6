/*
 * Drives the exit screen that opens when Back is pressed on the main screen, against a local HTTP
 * stub server whose address reaches the app through the applock.server system property. Tests wait
 * with waitFor until the background load fills the RecyclerView. They then lay the grid out at a
 * fixed 1080x1920 so its children exist and their texts can be read. Other tests cover failed
 * loads, the offline layout, the store-update dialog and the kill-all broadcast on the license
 * screen.
 */
package com.apps.applockIND;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.applockIND.ExitSearchActivity.ExitpageSearchAppActivity;
import com.apps.applockIND.ui.activity.LicenseActivity;
import com.apps.applockIND.ui.activity.MainActivity;
import com.github.javiersantos.appupdater.AppUpdater;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ExitPageTest extends AppTestCase {
    /**
     * Holds the served apps.json. The server is rooted at its parent, the same layout the failure
     * test rebuilds under a temporary folder with an exit subfolder.
     */
    private static final File DATA = new File("stubs/server/data/exit");
    private HttpServer server;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back from the server's
        // address for the property.
        server = StubServer.start(DATA.getParentFile(), 0);
        System.setProperty("applock.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // A device creates the manifest's providers (Picasso's among them) as the app starts;
        // Robolectric creates one when it is first asked for.
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.apps.applockIND.com.squareup.picasso").close();
    }

    @After
    public void stopServer() {
        // The property and AppUpdater's static store version are global, so they are cleared or
        // they would carry into the next test in the same JVM.
        System.clearProperty("applock.server");
        AppUpdater.setStoreVersion(null);
        server.stop(0);
    }

    @Test
    public void backOnMainOpensExitPageWithServedApps() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No dialog is up on the freshly set-up main screen, so pressing Back must go straight to
        // the exit screen.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ExitpageSearchAppActivity.class.getName(), next.getComponent().getClassName());
        ExitpageSearchAppActivity exit = Robolectric.buildActivity(ExitpageSearchAppActivity.class, next).setup().get();
        // 6 must equal the number of entries in the served apps.json, since the next assertion
        // compares the grid with that file.
        RecyclerView grid = loaded(exit, 6);

        // The expected names are read, in order, from the same file the server serves, so the
        // check covers both content and order.
        JSONArray served = new JSONObject(new String(Files.readAllBytes(new File(DATA, "apps.json").toPath()))).getJSONArray("themes");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < served.length(); i++) {
            names.add(served.getJSONObject(i).getString("game_name"));
        }
        assertEquals(names, shown(grid));
        // The served icon is 64 px wide; the placeholder Picasso shows before it (or on error) 48.
        ImageView icon = grid.getChildAt(0).findViewById(R.id.appicon);
        // Picasso loads on its own threads, so this polls until the drawable is a bitmap 64 px
        // wide, which rules out the 48 px placeholder.
        waitFor(() -> icon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 64);
    }

    @Test
    public void submittedSearchNarrowsTheGridAndTapOpensStorePage() throws Exception {
        ExitpageSearchAppActivity exit = Robolectric.buildActivity(ExitpageSearchAppActivity.class).setup().get();
        RecyclerView grid = loaded(exit, 6);
        // true submits the query. Of the served apps, the two whose names contain "player" should
        // remain.
        searchView(exit).setQuery("player", true);
        waitFor(() -> grid.getAdapter().getItemCount() == 2);
        // Filtering changes the adapter but not the attached children until another layout pass,
        // so the grid is laid out again before reading texts.
        layout(grid);
        assertEquals(List.of("Music Player", "Video Player"), shown(grid));

        // After filtering, child 1 is Video Player. Its click must start a VIEW intent for that
        // app's store page.
        grid.getChildAt(1).performClick();
        Intent store = shadowOf(exit).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.videoplayer", store.getDataString());
    }

    @Test
    public void failedLoadStopsTheSpinnerWithAToastAndSearchLeavesTheGridEmpty() throws Exception {
        // A fresh served root lets this test write its own apps.json without touching DATA. The
        // shared server is replaced by one rooted there.
        File data = tmp.newFolder();
        new File(data, "exit").mkdir();
        server.stop(0);
        server = StubServer.start(data, 0);
        System.setProperty("applock.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // A body without response_code, a code other than 200, then no server at all.
        for (String body : new String[] {"{\"themes\": []}", "{\"response_code\": 500, \"themes\": []}", null}) {
            // The third round stops the server, so the request hits a closed port instead of
            // reading a bad body.
            if (body == null) {
                server.stop(0);
            } else {
                Files.write(new File(data, "exit/apps.json").toPath(), body.getBytes());
            }
            // Reset so the wait sees this round's toast, not the same text left from the previous
            // round.
            ShadowToast.reset();
            ExitpageSearchAppActivity exit = Robolectric.buildActivity(ExitpageSearchAppActivity.class).setup().get();
            waitFor(() -> "Failed to fetch data!".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.GONE, exit.findViewById(R.id.progress_bar1).getVisibility());
            searchView(exit).setQuery("player", true);
            // With nothing loaded the adapter is never set, and the search must not create one.
            assertNull(((RecyclerView) exit.findViewById(R.id.recycleview1)).getAdapter());
        }
    }

    @Test
    public void offlineShowsNoInternet() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With neither mobile nor wifi info, the connectivity check sees no network before any
        // request is made.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        ExitpageSearchAppActivity exit = Robolectric.buildActivity(ExitpageSearchAppActivity.class).setup().get();
        assertEquals(View.VISIBLE, exit.findViewById(R.id.llNoInternet).getVisibility());
        assertEquals(View.GONE, exit.findViewById(R.id.recycleview1).getVisibility());
        assertEquals(View.GONE, exit.findViewById(R.id.progress_bar1).getVisibility());
    }

    @Test
    public void newerStoreVersionShowsUpdateDialogWhoseButtonsCloseTheScreen() {
        // A store version far above any installed one makes the update check find a newer version.
        AppUpdater.setStoreVersion("999.0");
        // Each button gets a fresh screen, because a click finishes the screen it was on.
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            LicenseActivity screen = Robolectric.buildActivity(LicenseActivity.class).setup().get();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(button).performClick();
            // Runs whatever the click posted to the main looper before the finish is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void killAllBroadcastClosesTheScreen() {
        LicenseActivity screen = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        // idle() delivers the broadcast on the main looper, where the screen's receiver finishes
        // it.
        screen.sendBroadcast(new Intent("com.apps.applockIND.kill_all"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    private static RecyclerView loaded(ExitpageSearchAppActivity exit, int count) {
        RecyclerView grid = exit.findViewById(R.id.recycleview1);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == count);
        layout(grid);
        return grid;
    }

    private static SearchView searchView(ExitpageSearchAppActivity exit) {
        return (SearchView) ((Toolbar) exit.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
    }

    private static void layout(RecyclerView grid) {
        // EXACTLY specs force a phone-sized grid whatever its parent, so the layout manager binds
        // and attaches children.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
    }

    private static List<String> shown(RecyclerView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Reads only attached children, so the list is what is laid out, in child order.
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.app_name)).getText().toString());
        }
        return names;
    }
}
