// Stand-in for AdMob's Vungle mediation adapter: the class that its extras are filed under.
package com.vungle.mediation;

public final class VungleAdapter
{
}
