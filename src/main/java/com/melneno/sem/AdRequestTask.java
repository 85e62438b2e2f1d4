/*
 * Wraps the manager's loadAd as a Runnable, so an ad load can be posted to run later.
 */
package com.melneno.sem;

final class AdRequestTask implements Runnable
{
    final AdMobRewardManager rewardManager;

    AdRequestTask(AdMobRewardManager m)
    {
        rewardManager = m;
    }

    @Override
    public final void run()
    {
        rewardManager.loadAd();
    }
}
