/*
 * Tests intruder photos. Wrong passcodes on LockActivity make the app photograph with the camera
 * and save an IntruderRecord, which IntrudersActivity lists, shows and deletes. The FocusingCamera
 * shadow reports focus at once and can refuse a set number of opens, and AsyncTasks run inline, so
 * capture and saving finish within the clicks and idles. store hands a record and an empty photo
 * file to the repository's save handler directly, bypassing the camera, for the gallery tests.
 */
package com.apps.applockIND;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.applockIND.db.IntruderRepository;
import com.apps.applockIND.helper.AppSettings;
import com.apps.applockIND.model.IntruderRecord;
import com.apps.applockIND.ui.activity.IntrudersActivity;
import com.apps.applockIND.ui.activity.LockActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

/**
 * Legacy graphics: ShadowCamera hands the picture callback an empty byte array, which only the
 * legacy BitmapFactory shadow decodes (as a blank picture).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = IntruderTest.FocusingCamera.class)
public class IntruderTest extends AppTestCase {

    /** The camera is in focus as soon as it is asked; another app may hold it for a few opens. */
    @Implements(Camera.class)
    public static class FocusingCamera extends ShadowCamera {
        /**
         * Number of opens, counted down on each call, that fail as if another app held the camera.
         */
        static int busyFor;

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            // Reports success at once, so the capture goes ahead without waiting for focus.
            callback.onAutoFocus(true, null);
        }

        @Implementation
        protected static Camera open(int id) {
            // Post-decrement: with busyFor 2 the first two opens throw and the third returns a
            // camera.
            if (busyFor-- > 0) throw new RuntimeException("Fail to connect to camera service");
            return ShadowCamera.open(id);
        }

        @Implementation
        protected static Camera open() {
            // The no-argument open goes through the same counter, as camera 0.
            return open(0);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Camera 0 faces front unless a test replaces it.
        onlyCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        FocusingCamera.busyFor = 0;
        // AsyncTasks run on the calling thread, so their work is done before the click or idle
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Passcode "1234" of length 4, so four taps of 0 make one complete wrong entry.
        AppSettings.savePasscode("1234", 4);
        AppSettings.setLockType(1);
    }

    private static void onlyCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(0, info);
    }

    private void idle() {
        // Advances the main looper a full second, so posted and delayed work runs between entries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private List<IntruderRecord> afterWrongPasscodes(int times) {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The lock screen is for this app's own package, which the first test expects as the
        // record's package name.
        LockActivity lock = Robolectric.buildActivity(LockActivity.class, launch).setup().get();
        for (int i = 0; i < times; i++) {
            for (int d = 0; d < 4; d++) lock.findViewById(R.id.passcode_btn0).performClick();
            idle();
        }
        return new IntruderRepository(app).loadAll();
    }

    /** Stored as IntruderCamera hands a record on to the repository. */
    private void store(String packageName, long time) throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(), "IncApplock/.intruders/Picture_" + time + ".jpg");
        photo.getParentFile().mkdirs();
        photo.createNewFile();
        IntruderRecord record = new IntruderRecord();
        record.setPackageName(packageName);
        record.setTime(time);
        record.setPassType(1);
        IntruderRepository repository = new IntruderRepository(app);
        // The pending record and path must be set before message 1 is sent, since the handler
        // reads them when it runs during idle().
        repository.pendingRecord = record;
        repository.pendingPath = photo.getPath();
        repository.saveHandler.sendEmptyMessage(1);
        idle();
    }

    private RecyclerView openGallery() {
        return openGallery(Robolectric.buildActivity(IntrudersActivity.class).setup());
    }

    private RecyclerView openGallery(ActivityController<IntrudersActivity> controller) {
        RecyclerView list = controller.get().findViewById(R.id.recyclerIntruders);
        // The records load on the adapter's own thread.
        waitFor(() -> list.getAdapter().getItemViewType(0) != 1);
        // A further idle lets the main thread bind the rows the loader delivered.
        idle();
        return list;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void secondWrongPasscodeStoresRecordWithPhoto() throws Exception {
        List<IntruderRecord> records = afterWrongPasscodes(2);
        assertEquals(1, records.size());
        IntruderRecord record = records.get(0);
        assertEquals(app.getPackageName(), record.getPackageName());
        assertEquals(1, record.getPassType());
        File photo = new File(record.getPath());
        assertTrue(photo.isFile());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "IncApplock/.intruders"), photo.getParentFile());
        // Named by the time taken, month and 24-hour clock in their places.
        long named = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(photo.getName().substring(8, 22)).getTime();
        // The name has one-second resolution, so it can trail the record time by up to a second;
        // 2000 ms allows that.
        assertTrue(Math.abs(named - record.getTime()) < 2000);
        // One stored record, one counted intruder; opening the gallery resets the count, as the
        // gallery test checks.
        assertEquals(1, AppSettings.getIntruderCount());
    }

    @Test
    public void cameraBusyAtOneAttemptPhotographsTheNext() {
        // A device with a back camera only, held by another app through the second wrong passcode.
        onlyCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        // The first two opens fail, so the third wrong passcode is the first to get the camera,
        // and one record results.
        FocusingCamera.busyFor = 2;
        assertEquals(1, afterWrongPasscodes(3).size());
    }

    @Test
    public void galleryListsNewestFirstAndDeletesOne() throws Exception {
        store(app.getPackageName(), 1000L);
        // 90_000_000 ms is 25 hours after the epoch, so its date differs from the record at 1000
        // ms.
        store("com.example.chat", 90_000_000L);
        RecyclerView list = openGallery();
        assertEquals(0, AppSettings.getIntruderCount());
        assertEquals(2, list.getChildCount());
        View newest = list.getChildAt(0);
        // Newest first: the record with the larger time is child 0.
        assertEquals(IntrudersActivity.formatDate(90_000_000L), text(newest, R.id.time));
        // The older record belongs to this app, so its row shows the app's name.
        assertEquals(app.getString(R.string.app_name), text(list.getChildAt(1), R.id.app_name));

        newest.performClick();
        idle();
        // The tapped record opens in a fragment tagged view_intruder, whose title joins name, time
        // and lock type.
        View detail = ((IntrudersActivity) list.getContext()).getSupportFragmentManager().findFragmentByTag("view_intruder").getView();
        assertEquals(app.getString(R.string.title_intruder_detail, "AppLock", IntrudersActivity.formatTime(90_000_000L),
                app.getString(R.string.locktype_passcode)), text(detail, R.id.title));

        newest.findViewById(R.id.popup_menu_more).performClick();
        // The popup's content here is the ListView itself. Item 0 deletes the record together with
        // its photo file.
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 0, 0);
        idle();
        List<IntruderRecord> left = new IntruderRepository(app).loadAll();
        assertEquals(1, left.size());
        assertEquals(1000L, left.get(0).getTime());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "IncApplock/.intruders/Picture_90000000.jpg").exists());
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void detailStaysOpenOnRotation() throws Exception {
        store(app.getPackageName(), 1000L);
        ActivityController<IntrudersActivity> controller = Robolectric.buildActivity(IntrudersActivity.class).setup();
        openGallery(controller).getChildAt(0).performClick();
        idle();
        // "+land" switches to landscape. configurationChange hands it to the running activity,
        // whose open detail must survive.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle();
        assertDetailShown(controller);
        RecyclerView list = controller.get().findViewById(R.id.recyclerIntruders);
        // In landscape the gallery grid has two columns.
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // A change the screen does not handle itself builds it anew.
        controller.recreate();
        idle();
        assertDetailShown(controller);
    }

    private void assertDetailShown(ActivityController<IntrudersActivity> controller) {
        View detail = controller.get().getSupportFragmentManager().findFragmentByTag("view_intruder").getView();
        assertEquals(app.getString(R.string.title_intruder_detail, app.getString(R.string.app_name), IntrudersActivity.formatTime(1000L),
                app.getString(R.string.locktype_passcode)), text(detail, R.id.title));
    }

    @Test
    public void deleteAllAfterConfirm() throws Exception {
        store(app.getPackageName(), 1000L);
        store(app.getPackageName(), 2000L);
        RecyclerView list = openGallery();
        shadowOf((IntrudersActivity) list.getContext()).clickMenuItem(R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(new IntruderRepository(app).loadAll().isEmpty());
        // Delete-all also empties the photo folder.
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), "IncApplock/.intruders").list().length);
        // With no records the list shows one empty row holding the no_intruder text.
        assertEquals(app.getString(R.string.no_intruder), text(list.getChildAt(0), R.id.tv_empty));
    }

    @Test
    public void noPhotoBelowThresholdOrWhenOff() {
        // The attempt threshold is stored as a string. With "3", two wrong entries are too few for
        // a photo.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("intruder_attempt", "3").commit();
        assertTrue(afterWrongPasscodes(2).isEmpty());
        // Threshold "1" would be reached, but catchIntruder false turns capture off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("intruder_attempt", "1")
                .putBoolean("catchIntruder", false).commit();
        assertTrue(afterWrongPasscodes(2).isEmpty());
    }
}
