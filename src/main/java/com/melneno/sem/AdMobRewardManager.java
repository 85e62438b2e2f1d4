/*
 * Wires a Google Mobile Ads rewarded video, mediated through Vungle and Chartboost, into the game
 * engine. The constructor sets up the SDKs and registers this object as the ad listener. loadAd
 * then requests an ad, and the SDK reports back through the listener callbacks. Those callbacks
 * keep the adLoaded flag current and forward load results, rewards and closes to SEMEngine, and a
 * close starts loading the next ad.
 */
package com.melneno.sem;

import android.os.Bundle;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.google.ads.mediation.chartboost.ChartboostAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.vungle.mediation.VungleAdapter;
import com.vungle.mediation.VungleExtrasBuilder;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AdMobRewardManager implements RewardedVideoAdListener
{
    RewardedVideoAd rewardedVideoAd;
    /**
     * Held weakly so the manager does not keep the activity alive; loadAd dereferences it on every
     * request.
     */
    WeakReference<SEMActivity> activityRef;
    /**
     * Set true when a load succeeds and false when one fails.
     */
    AtomicBoolean adLoaded = new AtomicBoolean(false);

    public AdMobRewardManager(SEMActivity a)
    {
        // Limits Chartboost data collection before the ads SDK is initialised, so mediation starts
        // under that setting.
        Chartboost.restrictDataCollection(a, true);

        // Initialize Admob
        MobileAds.initialize(a, a.getAdmobAppId());

        // The SDK hands out a shared rewarded-video instance; registering this as its listener
        // routes every ad event into the methods below.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(a);
        rewardedVideoAd.setRewardedVideoAdListener(this);

        activityRef = new WeakReference<SEMActivity>(a);
    }

    /**
     * Lets the activity's back handling ask Chartboost first; true means Chartboost consumed the
     * press.
     */
    public static boolean handleBackPressed()
    {
        return Chartboost.onBackPressed();
    }

    final void loadAd()
    {
        // Skips the request while an ad is already loaded, so a ready ad is not replaced by a new
        // load.
        if (rewardedVideoAd != null && !rewardedVideoAd.isLoaded()) {
            SEMActivity a = activityRef.get();
            // Vungle needs the placement IDs supplied through network extras to serve mediated
            // ads.
            Bundle vb = new VungleExtrasBuilder(a.getPlacementIds()).build();

            Bundle cb = new ChartboostAdapter.ChartboostExtrasBundleBuilder()
                    .setFramework(Chartboost.CBFramework.CBFrameworkOther, "1.2.3")
                    .build();

            AdRequest.Builder adRequestBuilder = new AdRequest.Builder()
                    .addNetworkExtrasBundle(VungleAdapter.class, vb)
                    .addNetworkExtrasBundle(ChartboostAdapter.class, cb);

            // A test device is registered only when the activity supplies one; null means a normal
            // request.
            String testDeviceId = a.getTestDeviceId();
            if (testDeviceId != null) {
                adRequestBuilder.addTestDevice(testDeviceId);
            }

            rewardedVideoAd.loadAd(a.getAdmobAdUnitId(), adRequestBuilder.build());
        }
    }

    @Override
    public final void onRewarded(RewardItem reward)
    {
        // Passes the reward's type and amount through unchanged to the engine.
        SEMEngine.onRewardVideoAdRewarded(reward.getType(), reward.getAmount());
    }

    @Override
    public final void onRewardedVideoAdLeftApplication()
    {

    }

    @Override
    public final void onRewardedVideoAdClosed()
    {
        // Starts loading the next ad before telling the engine, so one is usually ready for the
        // next show.
        loadAd();
        SEMEngine.onRewardVideoAdClosed();
    }

    @Override
    public final void onRewardedVideoAdFailedToLoad(int errorCode)
    {
        adLoaded.set(false);
        // Only the four standard error codes are logged; any other code falls through silently but
        // still reaches the engine below.
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                Log.d("SEMActivity",
                        "AdMob: Rewarded Video ad failed to load: Internal error");
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                Log.d("SEMActivity",
                        "AdMob: Rewarded Video ad failed to load: Invalid request");
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                Log.d("SEMActivity",
                        "AdMob: Rewarded Video ad failed to load: Network error");
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                Log.d("SEMActivity",
                        "AdMob: Rewarded Video ad failed to load: No fill");
                break;
        }

        SEMEngine.onRewardVideoAdLoadFinished(false);
    }

    @Override
    public final void onRewardedVideoAdLoaded()
    {
        adLoaded.set(true);
        SEMEngine.onRewardVideoAdLoadFinished(true);
    }

    @Override
    public final void onRewardedVideoAdOpened()
    {

    }

    @Override
    public final void onRewardedVideoStarted()
    {

    }

    @Override
    public final void onRewardedVideoCompleted()
    {

    }
}
