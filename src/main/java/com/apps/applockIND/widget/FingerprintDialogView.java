/*
 * Shows a fingerprint prompt inside the lock overlay and keeps its icon and status text in step
 * with broadcasts from a separate prompt activity. Content is inflated only on API 23 or later,
 * and only when fingerprint is available. startListening resets the visuals, registers a receiver
 * for six actions and then launches the activity. stopListening closes the activity and
 * unregisters the receiver. Incoming broadcasts show success or error, reset the prompt, reveal
 * the overlay, notify the listener or end the session. The registered flag is shared by both
 * methods so the receiver is never registered twice.
 */
package com.apps.applockIND.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.apps.applockIND.R;
import com.apps.applockIND.helper.AppSettings;
import com.apps.applockIND.service.LockService;
import com.apps.applockIND.service.overlay.LockOverlayLayout;
import com.apps.applockIND.theme.LockThemeConfig;
import com.apps.applockIND.ui.FingerPrintActivity;

/**
 * 系统指纹识别弹窗
 * 
 */
public class FingerprintDialogView extends FrameLayout {
	/**
	 * Both views stay null when initViews returns early, because below API 23 or without
	 * fingerprint nothing is inflated.
	 */
	private ImageView iconView;
	private TextView statusText;
	private LockService service;
	private BroadcastReceiver receiver;
	private FingerprintListener listener;
	private LockOverlayLayout overlay;
	/**
	 * Idle status color; it is replaced by the theme's fingerprint hint color once content is
	 * inflated, and resetState puts it back after the success or error colors.
	 */
	int textColor = 0x42000000;
	private boolean registered = false;
	/**
	 * Kept so resetState can restore the theme's custom icon after the success or error drawables
	 * replace it; null means the bundled default icon.
	 */
	private Bitmap iconBitmap = null;

	public FingerprintDialogView(LockService lockService) {
		super(lockService);
		receiver = new StatusReceiver();
		service = lockService;
		initViews();
	}

	private void initViews() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return;
		if (AppSettings.isFingerprintAvailable(service)) {
			LayoutInflater.from(getContext()).inflate(
					R.layout.fingerprint_dialog_content, this, true);
			iconView = (ImageView) findViewById(R.id.fingerprint_icon);
			statusText = (TextView) findViewById(R.id.fingerprint_status);
			textColor = LockThemeConfig.getInstance().getHintFingerPrintColor();
			((TextView) findViewById(R.id.fingerprint_description))
					.setTextColor(textColor);
			Bitmap fpbitmap = LockThemeConfig.getInstance()
					.getFingerPrintBitmap();
			iconBitmap = fpbitmap;
			if (fpbitmap != null) {
				iconView.setImageBitmap(fpbitmap);// 设置为用户自定义的指纹Icon
			}
			statusText.setTextColor(textColor);
		}
	}

	/**
	 * Puts the prompt back to its idle look. It runs before each listening session and on
	 * ACTION_RESET.
	 */
	private void resetState() {
		statusText.setTextColor(textColor);
		statusText.setText(statusText.getResources().getString(
				R.string.fingerprint_hint));
		if (iconBitmap != null) {
			iconView.setImageBitmap(iconBitmap);
		} else {
			iconView.setImageResource(R.drawable.ic_finger_g);
		}
	}

	/**
	 * When the theme no longer has an icon, the current image stays on screen, but the next
	 * resetState falls back to the default drawable.
	 */
	public void refreshIcon() {
		Bitmap fpbitmap = LockThemeConfig.getInstance().getFingerPrintBitmap();
		iconBitmap = fpbitmap;
		if (fpbitmap != null) {
			iconView.setImageBitmap(fpbitmap);// 设置为用户自定义的指纹Icon
		}
	}

	/**
	 * Stores the overlay so later broadcasts can show or refresh it. A repeated call first ends
	 * the previous session.
	 */
	public void startListening(LockOverlayLayout overlay) {
		this.overlay = overlay;
		if (registered) {
			stopListening();
		}
		try {
			resetState();
			IntentFilter filter = new IntentFilter();
			filter.addAction("ACTION_AUTHENTICATED");
			filter.addAction("ACTION_AUTHENTICATED_PRE");
			filter.addAction("ACTION_ERROR");
			filter.addAction("ACTION_RESET");
			filter.addAction("ACTION_SHOW");
			filter.addAction("ACTION_DESTROY");
			// From API 33 a runtime-registered receiver must declare whether it is exported. Here
			// it accepts these actions only from within the app; earlier, through the app's
			// signature permission.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				service.registerReceiver(receiver, filter,
						Context.RECEIVER_NOT_EXPORTED);
			} else {
				service.registerReceiver(receiver, filter,
						service.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
			}
			// Set as soon as registration succeeded, so stopListening unregisters it even when
			// the prompt fails to start, and never unregisters a receiver that was not registered.
			registered = true;
			// The activity starts only after the receiver is registered, so the receiver is
			// already listening for the actions the activity sends.
			FingerPrintActivity
					.launch(this.service.getApplication());
		} catch (Exception exx) {
		}
	}

	/**
	 * Closes the prompt activity even when no receiver is registered, and unregisters at most once
	 * because of the flag.
	 */
	public void stopListening() {
		try {
			FingerPrintActivity.closeIfOpen();
			if (registered) {
				// 反注册实例
				service.unregisterReceiver(receiver);
				registered = false;
			}
		} catch (Exception ee) {
		}
	}

	public void setListener(FingerprintListener listener) {
		this.listener = listener;
	}

	class StatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			// Success comes in two steps: ACTION_AUTHENTICATED_PRE only changes the visuals, while
			// ACTION_AUTHENTICATED notifies the listener.
			if (action.equals("ACTION_AUTHENTICATED")) {
				if (listener != null) {
					listener.onAuthenticated();
				}
			} else if (action.equals("ACTION_SHOW")) {
				// The overlay becomes visible only on this broadcast, not when startListening
				// runs.
				if (overlay != null) {
					overlay.setVisibility(View.VISIBLE);
				}
			} else if (action.equals("ACTION_AUTHENTICATED_PRE")) {
				iconView.setImageResource(R.drawable.ic_fingerprint_success);
				statusText.setTextColor(0xFF009688);
				statusText.setText(statusText.getResources().getString(
						R.string.fingerprint_success));
			} else if (action.equals("ACTION_ERROR")) {
				// The message comes from the error_msg extra and is shown with the error icon in a
				// fixed error color; the listener is told after the visuals change.
				CharSequence msg = intent.getCharSequenceExtra("error_msg");
				iconView.setImageResource(R.drawable.ic_fingerprint_error);
				statusText.setText(msg);
				statusText.setTextColor(0xFFF4511E);

				if (listener != null) {
					listener.onError();
				}
			} else if (action.equals("ACTION_RESET")) {
				resetState();
			} else if (action.equals("ACTION_DESTROY")) {
				// Ends the session from the broadcast side by closing the activity and
				// unregistering the receiver, then asks the overlay to refresh its mode.
				stopListening();
				if (overlay != null)
					overlay.refreshMode();
			}
		}
	}

	public interface FingerprintListener {
		void onAuthenticated();

		void onError();
	}
}
