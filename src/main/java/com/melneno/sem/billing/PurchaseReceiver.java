/*
 * Broadcast receiver that turns each received broadcast into a single onPurchasesUpdated call on
 * its listener, without reading the intent. A null listener makes it ignore broadcasts.
 */
package com.melneno.sem.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class PurchaseReceiver extends BroadcastReceiver
{
    public interface PurchaseUpdateListener
    {
        void onPurchasesUpdated();
    }

    private final PurchaseUpdateListener listener;

    public PurchaseReceiver(PurchaseUpdateListener l)
    {
        listener = l;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        if (listener != null) {
            listener.onPurchasesUpdated();
        }
    }
}
