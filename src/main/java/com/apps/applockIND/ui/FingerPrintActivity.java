/*
 * Shows a blank full-screen activity that runs fingerprint authentication and reports each step as
 * a broadcast limited to this package. launch starts it from an Application context. onCreate
 * stores the instance in the static activeInstance, starts authentication through
 * FingerprintHelper and sends ACTION_SHOW. The FingerPrintListener callbacks each turn one result
 * into its own broadcast action. A touch anywhere, closeIfOpen or the system ends the prompt.
 * onDestroy cancels authentication and sends ACTION_DESTROY only while this is still the active
 * instance. The back key is ignored, and volume keys never reach the activity's views.
 */
package com.apps.applockIND.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.apps.applockIND.helper.AppSettings;
import com.apps.applockIND.helper.FingerprintHelper;

public class FingerPrintActivity extends Activity {
    /**
     * The most recently created prompt, shared by all instances. closeIfOpen reads it, and
     * onDestroy compares against it to decide whether to announce its own end.
     */
    private static Activity activeInstance;
    /**
     * Built with the activity, so it already exists when onCreate hands it to FingerprintHelper.
     */
    private FingerprintHelper.FingerprintCallback callback = new FingerPrintListener();

    private FingerprintHelper fingerprintHelper;

    @SuppressLint({"WrongConstant"})
    public static void launch(Application application) {
        Intent intent = new Intent(application, FingerPrintActivity.class);
        // The start comes from an Application context rather than an activity, so the intent needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(intent);
    }

    /**
     * Does nothing when no prompt is open. Nulling the field here means that instance's later
     * onDestroy sees it is no longer active and sends no ACTION_DESTROY.
     */
    public static void closeIfOpen() {
        if (activeInstance != null) {
            activeInstance.finish();
            activeInstance = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        int keyCode = keyEvent.getKeyCode();
        // Volume up and volume down keys
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // The event is never passed to super. The return value is true, meaning consumed, when
            // the setting is on, and false when it is off.
            return AppSettings.isAlertNotify();
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    /**
     * Left empty so back cannot dismiss the prompt; only a touch, closeIfOpen or the system can
     * end it.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before authentication starts, so closeIfOpen can reach this prompt at once. A later
        // prompt overwrites it.
        activeInstance = this;
        FrameLayout frameLayout = new FrameLayout(this);
        setContentView(frameLayout);
        // The empty FrameLayout is the whole content view, so a touch anywhere on screen reaches
        // this listener.
        frameLayout.setOnTouchListener(new TouchDismissListener());
        this.fingerprintHelper = new FingerprintHelper(this, this.callback);
        this.fingerprintHelper.authenticate();
        // ACTION_SHOW goes out only after authenticate() has been called.
        sendBroadcast(new Intent("ACTION_SHOW").setPackage(getPackageName()));
    }

    @Override
    protected void onDestroy() {
        if (this.fingerprintHelper != null) {
            // The helper is null if onCreate never got as far as creating it.
            this.fingerprintHelper.cancelAuthentication();
        }
        // A prompt that closeIfOpen() closed, or that a newer prompt replaced, is no longer the
        // active one: its listener has already stopped, and a newer one must not hear of it.
        boolean active = activeInstance == this;
        if (active) {
            getApplicationContext().sendBroadcast(new Intent("ACTION_DESTROY").setPackage(getPackageName()));
        }
        super.onDestroy();
        // Cleared after super.onDestroy(), so closeIfOpen() can still reach this instance until
        // then, and only while it is still this instance.
        if (active) {
            activeInstance = null;
        }
    }

    class FingerPrintListener implements FingerprintHelper.FingerprintCallback {
        FingerPrintListener() {
        }

        @Override
        public void onUnlock() {
            // onUnlock sends ACTION_AUTHENTICATED while onSuccess sends ACTION_AUTHENTICATED_PRE;
            // receivers tell the two apart by action alone.
            FingerPrintActivity.this.sendBroadcast(new Intent("ACTION_AUTHENTICATED").setPackage(FingerPrintActivity.this.getPackageName()));
        }

        @Override
        public void onSuccess() {
            FingerPrintActivity.this.sendBroadcast(new Intent("ACTION_AUTHENTICATED_PRE").setPackage(FingerPrintActivity.this.getPackageName()));
        }

        @Override
        public void onReset() {
            FingerPrintActivity.this.sendBroadcast(new Intent("ACTION_RESET").setPackage(FingerPrintActivity.this.getPackageName()));
        }

        @Override
        public void onError(CharSequence errorMessage) {
            // The error text travels in the error_msg extra of ACTION_ERROR.
            FingerPrintActivity.this.sendBroadcast(new Intent("ACTION_ERROR").putExtra("error_msg", errorMessage).setPackage(FingerPrintActivity.this.getPackageName()));
        }
    }

    class TouchDismissListener implements View.OnTouchListener {
        TouchDismissListener() {
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Finishing leads to onDestroy, which cancels authentication. Returning false leaves
            // the touch unconsumed.
            FingerPrintActivity.this.finish();
            return false;
        }
    }
}
