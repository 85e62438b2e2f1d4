// Stand-in for AdMob's Chartboost mediation adapter: its extras builder.
package com.google.ads.mediation.chartboost;

import android.os.Bundle;

import com.chartboost.sdk.Chartboost;

public final class ChartboostAdapter
{
    public static final class ChartboostExtrasBundleBuilder
    {
        private final Bundle extras = new Bundle();

        public ChartboostExtrasBundleBuilder setFramework(Chartboost.CBFramework framework, String version)
        {
            extras.putSerializable("framework", framework);
            extras.putString("framework_version", version);
            return this;
        }

        public Bundle build()
        {
            return extras;
        }
    }
}
