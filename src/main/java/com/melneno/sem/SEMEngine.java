/*
 * Static bridge that native engine code calls for platform services: preferences, store and web
 * links, sharing, screen orientation, permissions, rewarded ads and in-app purchases. Every method
 * reaches the app through the static activity field set by SEMActivity.onCreate, so none may run
 * before that. Purchase and consume calls first check isIapReady and mark the billing helper busy.
 * They then either launch the purchase intent or start a background consume thread, and results
 * return to the purchase handler. Preferences live in the activity's private preferences file and
 * are written with apply.
 */
package com.melneno.sem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.MimeTypeMap;

import com.melneno.sem.billing.IabHelper;
import com.melneno.sem.billing.IabException;
import com.melneno.sem.billing.IabResult;
import com.melneno.sem.billing.Purchase;
import com.melneno.sem.billing.ConsumePurchasesRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SEMEngine
{
	/**
	 * Set in SEMActivity.onCreate; while it is null, every method below that uses it throws.
	 */
	static SEMActivity activity;
	/**
	 * Gives each permission request a distinct code. It starts at 0 and advances only when a
	 * request is actually made.
	 */
	private static int permissionRequestCode = 0;

	public static native void activityCreated();

	/**
	 * Consumes the purchase the handler holds for aSku, and returns quietly for an unknown SKU.
	 * The lookup happens under the purchases lock, which is released before the billing checks.
	 */
	public static void consumeIAP(String aSku)
	{
		if (activity.isIapReady())
		{
			Purchase purchase;
			SEMIAPHandler iapHandler = activity.iapHandler;
			synchronized (iapHandler.purchases)
			{
				if (!iapHandler.purchases.containsKey(aSku)) return;
				purchase = iapHandler.purchases.get(aSku);
			}

			try
			{
				// If any of these checks throws IabException, the consume is abandoned without a
				// report.
				iapHandler.helper.checkNotDisposed();

				String operationName = "consume";
				iapHandler.helper.checkSetupDone(operationName);
				List<Purchase> itemList = new ArrayList<>();
				itemList.add(purchase);

				Handler uiThreadHandler = new Handler(Looper.getMainLooper());

				// The helper is marked busy before the thread starts. The runnable receives a
				// handler bound to the main looper, which is how work is posted back to the UI
				// thread.
				iapHandler.helper.flagStartAsync(operationName);
				Runnable consumeRequest = new ConsumePurchasesRunnable(iapHandler.helper, itemList, iapHandler, uiThreadHandler);

				Thread consumeThread = new Thread(consumeRequest);
				consumeThread.start();
			}
			catch (IabException e)
			{

			}
		}
	}

	public static native void createGame();

	public static void enableScreenAutoRotate(boolean aEnable)
	{
		if (aEnable)
		{
			// Enabling rotation frees the orientation completely.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else
		{
			// Disabling rotation locks the current axis but still allows sensor flips. For
			// example, a landscape device gets SENSOR_LANDSCAPE, so it can turn 180 degrees but
			// not to portrait. Any orientation that is not landscape falls to portrait.
			int currentOrientation = activity.getResources().getConfiguration().orientation;
			if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			else
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}

	public static boolean getDBCheck()
	{
		// True only while a debugger is attached.
		return android.os.Debug.isDebuggerConnected();
	}

	public static String getLanguageCode()
	{
		Locale locale = Locale.getDefault();
		// Returns the language alone, for example "en". getLocaleCode below adds the region, for
		// example "en_GB".
		return locale.getLanguage();
	}
	public static String getLocaleCode()
	{
		Locale locale = Locale.getDefault();
		return locale.toString();
	}

	public static float getPreference(String aKey, float aDefaultValue)
	{
		// Every preference accessor uses the activity's own private file. Reading a key that was
		// stored with another type throws ClassCastException.
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		return prefs.getFloat(aKey, aDefaultValue);
	}
	public static int getPreference(String aKey, int aDefaultValue)
	{
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		return prefs.getInt(aKey, aDefaultValue);
	}
	public static String getPreference(String aKey, String aDefaultValue)
	{
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		return prefs.getString(aKey, aDefaultValue);
	}
	public static boolean getPreference(String aKey, boolean aDefaultValue)
	{
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		return prefs.getBoolean(aKey, aDefaultValue);
	}

	public static String getVersionString()
	{
		return activity.getVersionName();
	}

	public static void goToStore(String aPackageName)
	{
		activity.openStorePage(aPackageName);
	}

	public static void goToWebsite(String url)
	{
		Uri uri = Uri.parse(url);
		// When no app can handle the URL this throws ActivityNotFoundException, whereas
		// openStorePage catches it.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	public static void initialisePreference(String aKey, float aDefaultValue)
	{
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		// The default is written only when the key is absent, so a value that is already stored
		// survives.
		if (!prefs.contains(aKey))
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putFloat(aKey, aDefaultValue);
			editor.apply();
		}
	}
	public static void initialisePreference(String aKey, int aDefaultValue)
	{
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		if (!prefs.contains(aKey))
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(aKey, aDefaultValue);
			editor.apply();
		}
	}
	public static void initialisePreference(String aKey, String aDefaultValue)
	{
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		if (!prefs.contains(aKey))
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(aKey, aDefaultValue);
			editor.apply();
		}
	}
	public static void initialisePreference(String aKey, boolean aDefaultValue)
	{
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		if (!prefs.contains(aKey))
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(aKey, aDefaultValue);
			editor.apply();
		}
	}

	public static boolean isAdLoaded()
	{
		// showAd clears this atomic flag when it shows an ad.
		if (activity.adManager != null) return activity.adManager.adLoaded.get();
		return false;
	}

	public static boolean isAdsEnabled()
	{
		// Ads count as enabled whenever the manager holds a rewarded ad object, whether or not it
		// is loaded.
		if (activity.adManager != null) return (activity.adManager.rewardedVideoAd != null);
		return false;
	}

	public static boolean isIAPEnabledStatic()
	{
		return activity.isIapReady();
	}

	public static boolean isIAPOwned(String iapName)
	{
		// Ownership is answered only when billing is ready; otherwise the result is false, even
		// for a bought item.
		if (activity.isIapReady()) return activity.iapHandler.isPurchased(iapName);
		return false;
	}

	public static boolean isIAPUseable()
	{
		return activity.isIapReady();
	}

	public static boolean isMusicPlaying()
	{
		AudioManager manager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		return manager.isMusicActive();
	}

	public static void loadAd()
	{
		if (activity.adManager != null)
		{
			AdMobRewardManager adManager = activity.adManager;
			// The request runs on the UI thread of the activity held by the ad manager.
			adManager.activityRef.get().runOnUiThread(new AdRequestTask(adManager));
		}
	}

	public static native void nativeInitialise();
	public static native void onGainFocus();
	public static native void onLoseFocus();
	public static native void onPause();
	public static native void onResume();
	public static native void onRewardVideoAdClosed();
	public static native void onRewardVideoAdLoadFinished(boolean success);
	public static native void onRewardVideoAdRewarded(String type, int amount);
	public static native void onTouchEvent(int aId, int aMethod, float aX, float aY);

	/**
	 * The launch part of a purchase runs on the caller's thread. After the helper checks it asks
	 * the billing service for a buy intent with API version 3, type "inapp" and an empty payload.
	 * It then starts that intent with request code 10001, and the result comes back through
	 * onActivityResult.
	 */
	public static void purchaseIAP(String sku)
	{
		if(activity.isIapReady())
		{
			SEMIAPHandler iapHandler = activity.iapHandler;
			try
			{
				IabHelper helper = iapHandler.helper;
				Activity purchaseActivity = iapHandler.activity;
				helper.checkNotDisposed();
				helper.checkSetupDone("launchPurchaseFlow");
				// This marks the helper busy. Every failure branch below clears the busy mark and
				// reports its own result code to iapHandler.
				helper.flagStartAsync("launchPurchaseFlow");

				if ("inapp".equals("subs") && !helper.subscriptionsSupported)
				{
					IabResult result = new IabResult(-1009, "Subscriptions are not available.");
					helper.flagEndAsync();
					if (iapHandler != null) iapHandler.onIabPurchaseFinished(result, null);
				}
				else
				{
					try
					{
						helper.logDebug("Constructing buy intent for " + sku + ", item type: inapp");
						Bundle buyIntentBundle = helper.billingService.getBuyIntent(3, helper.context.getPackageName(), sku, "inapp", "");
						int response = helper.getResponseCodeFromBundle(buyIntentBundle);
						// A non-zero response means the service refused the request, and the
						// response code itself goes into the result.
						if (response != 0)
						{
							helper.logError("Unable to buy item, Error response: " + IabHelper.getResponseDesc(response));
							helper.flagEndAsync();
							IabResult result = new IabResult(response, "Unable to buy item");
							if (iapHandler != null) iapHandler.onIabPurchaseFinished(result, null);
						}
						else
						{
							PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
							helper.logDebug("Launching buy intent for " + sku + ". Request code: 10001");
							// These fields are set before the launch, so the helper already holds
							// the request code, listener and item type when the result arrives.
							helper.requestCode = 10001;
							helper.purchaseListener = iapHandler;
							helper.purchasingItemType = "inapp";
							purchaseActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), 10001, new Intent(),
								0, 0, 0);
						}
					}
					catch (IntentSender.SendIntentException e)
					{
						helper.logError("SendIntentException while launching purchase flow for sku " + sku);
						e.printStackTrace();
						helper.flagEndAsync();
						IabResult result = new IabResult(-1004, "Failed to send intent.");
						if (iapHandler != null) iapHandler.onIabPurchaseFinished(result, null);
					}
					catch (RemoteException e)
					{
						helper.logError("RemoteException while launching purchase flow for sku " + sku);
						e.printStackTrace();
						helper.flagEndAsync();
						IabResult result = new IabResult(-1001, "Remote exception while starting purchase flow");
						if (iapHandler != null) iapHandler.onIabPurchaseFinished(result, null);
					}
				}
			}
			catch (IabException e)
			{
				// A failed check reaches the native side with a code one below the generic error
				// and the message "Error: Busy". The busy mark is not cleared here.
				SEMIAPHandler.onPurchaseIAPResult(sku, SEMIAPHandler.ResponseCode.codeGenericError - 1, "Error: Busy");
			}
		}
	}

	public static void requestAppReview(String title, String content, String rateButtonText, String laterButtonText, String noThanksButtonText)
	{
		SEMActivity host = SEMEngine.activity;

		AlertDialog.Builder builder = new AlertDialog.Builder(host);
		builder.setTitle(title);
		builder.setMessage(content);
		builder.setPositiveButton(rateButtonText, new RateDialogPositiveListener(host));
		builder.setNeutralButton(laterButtonText, new RateDialogNeutralListener(host));
		builder.setNegativeButton(noThanksButtonText, new RateDialogNegativeListener(host));
		// Because the dialog cannot be cancelled, the back key or a touch outside does not close
		// it, and the user must press one of the three buttons.
		builder.setCancelable(false);
		builder.create().show();
	}

	public static native void setAssetManager(AssetManager assetMgr);
	public static native void setExternalRoot(String externalRoot);
	public static native void setInternalRoot(String internalRoot);

	public static void setPreference(String aKey, float aValue)
	{
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat(aKey, aValue);
		// apply updates the in-memory value at once and writes to disk asynchronously, so
		// getPreference sees the new value immediately.
		editor.apply();
	}
	public static void setPreference(String aKey, int aValue)
	{
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(aKey, aValue);
		editor.apply();
	}
	public static void setPreference(String aKey, String aValue)
	{
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(aKey, aValue);
		editor.apply();
	}
	public static void setPreference(String aKey, boolean aValue)
	{
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(aKey, aValue);
		editor.apply();
	}

	public static void shareImage(String title, String text, String filepath)
	{
		Intent share = new Intent(Intent.ACTION_SEND);

		//need to determine file extension for type
		String extension = filepath.substring(filepath.lastIndexOf('.') + 1);

		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		share.setType(type);
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filepath)));
		// Text is attached only when it is non-null and non-empty.
		if (text != null && !text.isEmpty())
			share.putExtra(Intent.EXTRA_TEXT, text);

		activity.startActivity(Intent.createChooser(share, title));
	}
	public static void shareText(String title, String text)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		shareIntent(intent, title);
	}
	private static void shareIntent(Intent intent, String title)
	{
		activity.startActivity(Intent.createChooser(intent, title));
	}

	public static boolean showAd()
	{
		boolean result = false;
		if (activity.adManager != null)
		{
			AdMobRewardManager adManager = activity.adManager;
			// The ad is shown only when a loaded one exists. adLoaded is cleared first, so
			// isAdLoaded reports false until the next load. The method returns whether show was
			// called.
			if (adManager.rewardedVideoAd != null && adManager.rewardedVideoAd.isLoaded())
			{
				adManager.adLoaded.set(false);
				adManager.rewardedVideoAd.show();
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns -1 when every permission is already granted and no request is made. Otherwise it
	 * returns the request code that onRequestPermissionsResult later passes to the native side
	 * with the granted subset. For example, a first call with one missing permission returns 0 and
	 * the next such call returns 1.
	 */
	public static int tryRequestPermissions(String[] aPermissionsNeeded)
	{
		ArrayList<String> permissionsRequired = new ArrayList<>();
		ArrayList<String> extraCheckRequired = new ArrayList<>();

		for (int i = 0; i < aPermissionsNeeded.length; i++)
		{
			if (ContextCompat.checkSelfPermission(activity, aPermissionsNeeded[i]) != PackageManager.PERMISSION_GRANTED)
			{
				permissionsRequired.add(aPermissionsNeeded[i]);

				if (ActivityCompat.shouldShowRequestPermissionRationale(activity, aPermissionsNeeded[i]))
					extraCheckRequired.add(aPermissionsNeeded[i]);
			}
		}

		int result = -1;
		if (!permissionsRequired.isEmpty())
		{
			String[] requestArray = new String[permissionsRequired.size()];
			for (int i = 0; i < permissionsRequired.size(); i++) requestArray[i] = permissionsRequired.get(i);

			// The post-increment hands out the current value and then advances the counter.
			result = SEMEngine.permissionRequestCode++;

			if (!extraCheckRequired.isEmpty())
			{
				// TODO: if want to add extra rationale check, do it here
			}

			ActivityCompat.requestPermissions(activity, requestArray, result);
		}

		return result;
	}

	public static void updateIAPs(String[] requestSkus)
	{
		if (activity.isIapReady())
		{
			SEMIAPHandler iapHandler = activity.iapHandler;

			List<String> skuList = Arrays.asList(requestSkus);
			try
			{
				iapHandler.helper.queryInventoryAsync(true, skuList, iapHandler);
			}
			catch (IabException e)
			{
				// If the query cannot start, the completion callback fires at once, so the caller
				// still gets a completion notice.
				SEMIAPHandler.onUpdateIAPsCompleted();
			}
		}
	}
}
