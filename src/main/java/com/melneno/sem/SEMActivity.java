/*
 * Base activity that connects the Android lifecycle to a native engine through the static calls in
 * SEMEngine. onCreate must run first. It publishes itself as SEMEngine.activity and hands the
 * asset manager, storage roots and screen scale to native code. It then initialises the engine and
 * installs the rendering surface, and creates the ad manager and purchase handler before
 * createGame and activityCreated. Later callbacks pass pause, resume, start, stop and focus
 * changes on to the ad SDK and the native side, and onDestroy tears down ads and billing.
 */
package com.melneno.sem;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.melneno.sem.billing.IabHelper;
import com.melneno.sem.billing.IabException;
import com.melneno.sem.billing.PurchaseReceiver;
import com.chartboost.sdk.Chartboost;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public abstract class SEMActivity extends Activity implements PurchaseReceiver.PurchaseUpdateListener
{
	//main
	AssetManager assetManager;
	private boolean inputBlocked = false;

	public native void requestAppReivewResponse(int response);

	public abstract String getVersionName();

	public final void openStorePage(String aPackageName)
	{
		// An empty name falls back to the running app's own package, so openStorePage("") opens
		// this app's store page. A null name throws on isEmpty.
		if (aPackageName.isEmpty()) aPackageName = getPackageName();
		final Uri uri = Uri.parse("market://details?id=" + aPackageName);
		final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

		try
		{
			startActivity(goToMarket);
		}
		catch (ActivityNotFoundException e)
		{
			// When nothing can handle the market URI, the failure is only logged and the call
			// returns normally.
			Log.d("Dishpig", "SEMActivity: doGoToStore failed on package: " + aPackageName);
		}
	}

	//inapp
	SEMIAPHandler iapHandler;

	/**
	 * The base defaults are empty values, and subclasses override the ones they use.
	 */
	public String getTestDeviceId() { return ""; }
	public String getAdmobAppId() { return ""; }
	public String getAdmobAdUnitId() { return ""; }
	public String[] getPlacementIds()
	{
		return new String[] {""};
	}

	public abstract String getPublicKeyPartOne();
	public abstract String getPublicKeyPartTwo();
	public abstract String getPublicKeyPartThree();

	@Override
	public final void onPurchasesUpdated()
	{
		// When billing is ready, the inventory is queried again asynchronously with iapHandler as
		// the listener. An IabException skips the refresh without any report.
		if (isIapReady())
		{
			try
			{
				iapHandler.helper.queryInventoryAsync(false, null, iapHandler);
			}
			catch (IabException e)
			{

			}
		}
	}

	public final boolean isIapReady()
	{
		// Billing counts as ready only once the handler exists and reports itself initialised, so
		// creating it in onCreate is not enough. Every purchase entry point in SEMEngine checks
		// this first.
		return (iapHandler != null && iapHandler.isInitialised());
	}

	//ads
	AdMobRewardManager adManager;

	/**
	 * Set when onCreate reads a density below 0.75, so that onStart re-reads the metrics once and
	 * resends the scale.
	 */
	private boolean densityInvalid = false;

	//methods
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Pass on the activity result to the helper for handling
		boolean useSuper = true;
		if (isIapReady())
		{
			// The result counts as consumed only when the helper recognises it. Otherwise, or when
			// billing is not ready, it goes to the superclass.
			useSuper = !(iapHandler.initialised && iapHandler.helper.handleActivityResult(requestCode, resultCode, data));
		}
		if (useSuper) super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed()
	{
		// The ad manager gets the first chance at the back key. The default behaviour runs only
		// when there is no ad manager or it does not handle the key.
		if (adManager == null || !AdMobRewardManager.handleBackPressed())
			super.onBackPressed();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// This must come first, because every SEMEngine helper reaches the app through this static
		// field.
		SEMEngine.activity = this;

		//asset manager
		assetManager = SEMApplication.getAppContext().getAssets();
		SEMEngine.setAssetManager(assetManager);

		//internal root
		File internalFolder = SEMApplication.getAppContext().getFilesDir();
		// If canonicalising the path fails, null is passed to the native side as the internal
		// root.
		String internalRoot = null;
		try
		{
			internalRoot = internalFolder.getCanonicalPath();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		SEMEngine.setInternalRoot(internalRoot);

		//external root
		File externalFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		SEMEngine.setExternalRoot(externalFolder.getPath());

		//screen density
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// For example, a density of 0.5 is logged, still sent to the renderer below, and flagged
		// so onStart refreshes it.
		if (metrics.density < 0.75)
		{
			Log.i("SEMActivity", "Density invalid: " + metrics.density + " (densityDPI: " + metrics.densityDpi + ")");
			densityInvalid = true;
		}

		// Native initialisation comes before the surface view, ads, billing and game creation, so
		// the engine exists before any of them start.
		SEMRenderer.nativeSetScreenScale(metrics.density);

		//sem setup
		SEMEngine.nativeInitialise();
		setContentView(new SEMSurfaceView(this));
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
			View.SYSTEM_UI_FLAG_FULLSCREEN |
			View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

		// Ads and billing are created before createGame, so both already exist when createGame and
		// activityCreated run.
		adManager = new AdMobRewardManager(this);

		iapHandler = new SEMIAPHandler(this);

		SEMEngine.createGame();
		SEMEngine.activityCreated();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (adManager != null)
		{
			// Ad teardown uses the activity held in the ad manager's reference. Clearing adManager
			// afterwards makes later callbacks skip ad work.
			SEMActivity activity = adManager.activityRef.get();
			if (adManager.rewardedVideoAd != null) adManager.rewardedVideoAd.destroy(activity);
			Chartboost.onDestroy(activity);
			adManager = null;
		}

		if (iapHandler != null)
		{
			if (iapHandler.purchaseReceiver != null)
			{
				// Unregistering through the handler's activity and then nulling the receiver keeps
				// this block from running twice for it.
				iapHandler.activity.unregisterReceiver(iapHandler.purchaseReceiver);
				iapHandler.purchaseReceiver = null;
			}
			if (iapHandler.helper != null)
			{
				IabHelper helper = iapHandler.helper;
				// The check runs under the helper's async lock. If an operation is running,
				// disposal is only flagged so that operation is not cut short. Otherwise the
				// helper is disposed now, and any failure is ignored.
				synchronized (helper.asyncLock)
				{
					if (helper.asyncInProgress)
					{
						helper.logDebug("Will dispose after async operation finishes.");
						helper.disposeAfterAsync = true;
					}
					else
					{
						try
						{
							helper.dispose();
						}
						catch (IabException e)
						{

						}
					}
				}
				// With these fields nulled, isIapReady returns false from here on.
				iapHandler.helper = null;
			}
			iapHandler = null;
		}

		super.onDestroy();
	}
	@Override
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		// Generic motion events are reported as handled exactly when inputBlocked is set.
		return inputBlocked;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (inputBlocked) return super.onKeyDown(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (inputBlocked) return super.onKeyUp(keyCode, event);
		return super.onKeyUp(keyCode, event);
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		// The ad SDK is paused before the native engine, and onResume follows the same order.
		if (adManager != null)
		{
			SEMActivity activity = adManager.activityRef.get();
			if (adManager.rewardedVideoAd != null) adManager.rewardedVideoAd.pause(activity);
			Chartboost.onPause(activity);
		}
		SEMEngine.onPause();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only granted permissions are kept, in their original order. For example, permissions {A,
		// B} with results {GRANTED, DENIED} send {A} to the native side.
		ArrayList<String> permissionsGranted = new ArrayList<>();
		for (int i = 0; i < grantResults.length; i++)
		{
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
			{
				permissionsGranted.add(permissions[i]);
			}
		}

		String[] granted = new String[permissionsGranted.size()];
		for (int i = 0; i < permissionsGranted.size(); i++)
			granted[i] = permissionsGranted.get(i);

		onPermissionsResponse(requestCode, granted);
	}

	public static native void onPermissionsResponse(int aRequestCode, String[] aPermissionsGranted);

	@Override
	protected void onResume()
	{
		super.onResume();
		if (adManager != null)
		{
			SEMActivity activity = adManager.activityRef.get();
			if (adManager.rewardedVideoAd != null) adManager.rewardedVideoAd.resume(activity);
			Chartboost.onResume(activity);
		}
		SEMEngine.onResume();
	}
	@Override
	public void onStart()
	{
		super.onStart();

		if (adManager != null) Chartboost.onStart(adManager.activityRef.get());

		// The density is re-read only when onCreate saw an invalid value. Clearing the flag means
		// the refresh happens at most once.
		if (densityInvalid)
		{
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			Log.i("SEMActivity", "Density refreshed: " + metrics.density + " (densityDPI: " + metrics.densityDpi + ")");

			SEMRenderer.nativeSetScreenScale(metrics.density);

			densityInvalid = false;
		}
	}
	@Override
	public void onStop()
	{
		super.onStop();
		if (adManager != null) Chartboost.onStop(adManager.activityRef.get());
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Focus gains and losses go straight to the native engine, and the superclass is not
		// called.
		if (hasFocus)
			SEMEngine.onGainFocus();
		else
			SEMEngine.onLoseFocus();
	}
}
