/*
 * Hosts a fingerprint prompt inside a FrameLayout. When the context is an Activity, the API level
 * is 23 or higher and AppSettings reports fingerprint available, it inflates its content, starts a
 * FingerprintHelper wired to the inner callback, and applies the hint colour and icon from
 * LockThemeConfig. The helper then drives the inner callback, which repaints the icon and status
 * text and passes errors and the unlock event to the registered listener. If any condition fails,
 * nothing is inflated and authenticator, iconView and statusView stay null, so
 * cancelAuthentication does nothing. The listener is read only when a callback fires, so it can be
 * set after construction.
 */
package com.apps.applockIND.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.apps.applockIND.R;
import com.apps.applockIND.helper.AppSettings;
import com.apps.applockIND.helper.FingerprintHelper;
import com.apps.applockIND.theme.LockThemeConfig;

public class FingerprintDialogLayout extends FrameLayout {
    private FingerprintHelper authenticator;
    /**
     * Created at field initialisation, which runs before the constructor body calls
     * initFingerprint, so it already exists when it is handed to FingerprintHelper.
     */
    private FingerprintHelper.FingerprintCallback callback = new FingerprintUiCallback();
    private Bitmap iconBitmap = null;
    private ImageView iconView;
    private FingerprintDialogListener listener;
    private TextView statusView;
    /**
     * Kept only if initFingerprint skips setup; otherwise it is replaced by the theme hint colour,
     * which onReset restores after the success or error colours.
     */
    int textColor = 1107296256;

    public interface FingerprintDialogListener {
        void onError();

        void onFallback();
    }

    public FingerprintDialogLayout(Context context) {
        super(context);
        initFingerprint();
    }

    private void initFingerprint() {
        // The Activity check is what makes the cast at helper creation valid.
        if (getContext() instanceof Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && AppSettings.isFingerprintAvailable(getContext())) {
            LayoutInflater.from(getContext()).inflate(R.layout.fingerprint_dialog_content, this, true);
            this.iconView = (ImageView) findViewById(R.id.fingerprint_icon);
            this.statusView = (TextView) findViewById(R.id.fingerprint_status);
            this.authenticator = new FingerprintHelper((Activity) getContext(), this.callback);
            // Authentication starts here, before the theme colour and icon below are applied.
            this.authenticator.authenticate();
            this.textColor = LockThemeConfig.getInstance().getHintFingerPrintColor();
            ((TextView) findViewById(R.id.fingerprint_description)).setTextColor(this.textColor);
            Bitmap themeIcon = LockThemeConfig.getInstance().getFingerPrintBitmap();
            // Kept so onReset can restore the themed icon; when the theme gives none, onReset uses
            // ic_finger_g instead.
            this.iconBitmap = themeIcon;
            if (themeIcon != null) {
                this.iconView.setImageBitmap(themeIcon);
            }
            this.statusView.setTextColor(this.textColor);
        }
    }

    public void cancelAuthentication() {
        // Null when initFingerprint skipped setup, and then there is nothing to cancel.
        FingerprintHelper fingerprintHelper = this.authenticator;
        if (fingerprintHelper != null) {
            fingerprintHelper.cancelAuthentication();
        }
    }

    public void setListener(FingerprintDialogListener listener) {
        this.listener = listener;
    }

    class FingerprintUiCallback implements FingerprintHelper.FingerprintCallback {
        FingerprintUiCallback() {
        }

        @Override
        public void onReset() {
            // Undoes the colour, text and icon set by onSuccess or onError.
            FingerprintDialogLayout.this.statusView.setTextColor(FingerprintDialogLayout.this.textColor);
            FingerprintDialogLayout.this.statusView.setText(FingerprintDialogLayout.this.statusView.getResources().getString(R.string.fingerprint_hint));
            if (FingerprintDialogLayout.this.iconBitmap != null) {
                FingerprintDialogLayout.this.iconView.setImageBitmap(FingerprintDialogLayout.this.iconBitmap);
            } else {
                FingerprintDialogLayout.this.iconView.setImageResource(R.drawable.ic_finger_g);
            }
        }

        @Override
        public void onUnlock() {
            // The unlock event reaches the listener as onFallback; with no listener it is dropped.
            if (FingerprintDialogLayout.this.listener != null) {
                FingerprintDialogLayout.this.listener.onFallback();
            }
        }

        @Override
        public void onSuccess() {
            FingerprintDialogLayout.this.iconView.setImageResource(R.drawable.ic_fingerprint_success);
            FingerprintDialogLayout.this.statusView.setTextColor(-16738680);
            FingerprintDialogLayout.this.statusView.setText(FingerprintDialogLayout.this.statusView.getResources().getString(R.string.fingerprint_success));
        }

        @Override
        public void onError(CharSequence message) {
            FingerprintDialogLayout.this.iconView.setImageResource(R.drawable.ic_fingerprint_error);
            FingerprintDialogLayout.this.statusView.setText(message);
            FingerprintDialogLayout.this.statusView.setTextColor(-765666);
            // The icon and message are painted first, so they are visible even when no listener is
            // set.
            if (FingerprintDialogLayout.this.listener != null) {
                FingerprintDialogLayout.this.listener.onError();
            }
        }
    }
}
