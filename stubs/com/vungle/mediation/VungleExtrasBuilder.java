// Stand-in for AdMob's Vungle mediation extras builder.
package com.vungle.mediation;

import android.os.Bundle;

public final class VungleExtrasBuilder
{
    private final Bundle extras = new Bundle();

    public VungleExtrasBuilder(String[] placements)
    {
        extras.putStringArray("allPlacements", placements);
    }

    public Bundle build()
    {
        return extras;
    }
}
