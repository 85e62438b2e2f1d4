// Stand-in for Google Mobile Ads' RewardedVideoAd. Nothing is fetched: a requested ad loads at once,
// and showing it plays it through, rewards the user and closes it.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public final class RewardedVideoAd
{
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener l)
    {
        listener = l;
    }

    public void loadAd(String adUnitId, AdRequest request)
    {
        loaded = true;
        // Loaded at once, inside this call; the SDK reports it later. A listener must be set
        // first.
        listener.onRewardedVideoAdLoaded();
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public void show()
    {
        if (!loaded) {
            return;
        }
        loaded = false;
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoStarted();
        listener.onRewardedVideoCompleted();
        listener.onRewarded(new RewardItem("coins", 10));
        listener.onRewardedVideoAdClosed();
    }

    public void pause(Context context)
    {
        Log.i("Ads", "pause");
    }

    public void resume(Context context)
    {
        Log.i("Ads", "resume");
    }

    public void destroy(Context context)
    {
        Log.i("Ads", "destroy");
        loaded = false;
        listener = null;
    }
}
