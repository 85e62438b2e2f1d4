/*
 * Drives the rewarded-ad flow through SEMEngine's static calls and checks the engine's log lines.
 * A loaded ad is shown, rewarded, closed and the next ad requested. A failed load reports false
 * and leaves nothing to show.
 */
package com.melneno.sem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class AdMobRewardManagerTest extends AppRun
{
    @Test
    public void loadedAdIsShownRewardedClosedAndTheNextRequested()
    {
        start(false);
        assertTrue(SEMEngine.isAdsEnabled());
        SEMEngine.loadAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SEMEngine.isAdLoaded());
        // Cleared after loading, so that only the lines produced by showAd are compared, in order.
        ShadowLog.clear();
        assertTrue(SEMEngine.showAd());
        assertEquals(List.of("onRewardVideoAdRewarded coins 10", "onRewardVideoAdLoadFinished true",
                "onRewardVideoAdClosed"), engine());
    }

    @Test
    public void failedLoadLeavesNothingToShow()
    {
        start(false);
        ShadowLog.clear();
        // Calls the ad manager's failure callback directly with the no-fill code instead of
        // waiting for a real request.
        activity.adManager.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        assertEquals(List.of("onRewardVideoAdLoadFinished false"), engine());
        assertFalse(SEMEngine.isAdLoaded());
        assertFalse(SEMEngine.showAd());
    }
}
