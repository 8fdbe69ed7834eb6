/*
 * Runs a service that keeps one full-screen lock overlay and drives it through "show", "hide" and
 * "reset" intent actions sent by the static helpers at the bottom. The overlay is created lazily
 * on the first request and reused until a reset or destroy removes it from the window. The overlay
 * calls back into goHome and handleUnlock to leave or pass the lock. A relockPending flag, set
 * while a delayed hide is queued after going home in landscape, makes hide requests and
 * orientation changes ignored until that delayed hide runs.
 */
package com.apps.applockIND.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.WindowManager;

import com.apps.applockIND.service.overlay.LockOverlayLayout;
import com.apps.applockIND.ui.activity.MainActivity;

public class LockService extends Service
{
    /**
     * Created once per service instance so that removeCallbacks in goHome can cancel the same
     * Runnable it posted earlier.
     */
    private Runnable relockTask = new RelockTask();
	private boolean relockPending = false;
	//window flags for the overlay, KitKat+ uses its own set
	public static int windowFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
			? WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
				| WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
				| WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
			: WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
				| WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
    //overlay layout
    private LockOverlayLayout overlay;
	
	@Override
    public IBinder onBind(Intent intent) 
	{
        return null;
    }	
	
	//-------------------------
	//Service initialize
	//-------------------------
	
	@Override
    public void onCreate() 
	{
		super.onCreate();
	}

	@Override
	@SuppressLint("WrongConstant")
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// START_STICKY lets the system restart the service with a null intent, so a missing intent
		// or action is ignored here.
		if(intent != null && intent.getAction()!=null)
		{
			if(intent.getAction().equals("hide"))
			{
				if(overlay == null)
				{
					overlay = new LockOverlayLayout(this);
				}
				// While a delayed hide is queued, this hide is skipped and the queued task does
				// the hiding instead.
				if(!relockPending) overlay.hide();
			}
			// Reset always discards the current overlay and builds a new one, shown with a null
			// bundle.
			if(intent.getAction().equals("reset"))
			{
				if(overlay!=null)
				{
					overlay.removeFromWindow();
					overlay = null;			
				}
				overlay = new LockOverlayLayout(this);
				overlay.show(null);		
			}
			else if(intent.getAction().equals("show"))
			{
				if(overlay == null)
				{
					overlay = new LockOverlayLayout(this);
				}
				Bundle bundle = intent.getExtras();
				// A show intent with no extras only makes sure the overlay exists; it is not
				// shown.
				if(bundle != null) overlay.show(bundle);
			}
		}	
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() 
	{
		if(overlay!=null) 
		{
			overlay.removeFromWindow();
			overlay = null;
		}
		super.onDestroy();
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
		// Skipped during a pending delayed hide, so the overlay is not laid out again while it is
		// about to be hidden.
		if(overlay!=null && !relockPending) overlay.onOrientationChanged(newConfig);
    }	
	
	//-------------------------
	//UI utils
	//-------------------------
	
    @SuppressLint("WrongConstant")
	public void goHome() 
	{
		Intent intent= new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		if(overlay == null) return;
		// Outside portrait, hiding waits 2000 ms after the home launch. Removing any queued task
		// first means repeated calls leave only one hide pending.
		if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
		{
			relockPending = true;
			overlay.removeCallbacks(relockTask);
			overlay.postDelayed(relockTask, 2 * 1000);
		}
		else
		{
			overlay.hide();
		}
    }
	
	@SuppressLint("WrongConstant")
	public void handleUnlock(Bundle bundle) 
	{
        // A null bundle opens the app's own main screen. Otherwise the package name from the
        // bundle is broadcast as verified, and the broadcast is limited to this app's package.
        if(bundle==null)
		{
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		else
		{	
			sendBroadcast(new Intent().setAction("ACTION_APPLOCK_VERIFY_SUCCESS")
			.putExtra("package", bundle.getString("package"))
			.setPackage("com.apps.applockIND"));
		}
		if (overlay != null) overlay.hide();
    }

	
	//hides the overlay after the delayed return home in landscape
	class RelockTask implements Runnable 
	{
		@Override
		public void run() 
		{
			if (overlay != null) overlay.hide();
			relockPending = false;
		}
	}
	
	//-------------------------
	//Static utils
	//-------------------------
	public static WindowManager.LayoutParams createOverlayParams(Context context, int screenOrientation, boolean beforeKeyboardHidden)
	{
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.flags = windowFlags;
		// With beforeKeyboardHidden true, KitKat and later resize for the keyboard and older
		// versions pan. With it false, the keyboard is kept hidden.
		lp.softInputMode = (beforeKeyboardHidden? Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN : WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		lp.format = PixelFormat.TRANSLUCENT;
		lp.screenOrientation = screenOrientation;
		lp.packageName = context.getPackageName();
		lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		return lp;
	}
	
	public static void sendReset(Context context)
	{
		Intent intent = new Intent(context, LockService.class);
        intent.setPackage(context.getPackageName());
		intent.setAction("reset");
        context.startService(intent);
	}
	
	public static void sendShow(Context context, String packageName, String activityName)
	{
		Intent intent = new Intent(context, LockService.class);
        intent.setPackage(context.getPackageName());
		intent.putExtra("package", packageName);
		// The activity extra is optional, but the package extra is always set, even when it is
		// null.
		if(activityName != null) intent.putExtra("activity", activityName);
		intent.setAction("show");
        context.startService(intent);
	}
	
	public static void sendHide(Context context)
	{
		Intent intent = new Intent(context, LockService.class);
        intent.setPackage(context.getPackageName());
		intent.setAction("hide");
        context.startService(intent);
	}
	
}
