/*
 * Finishes helper setup once the service is bound. It stores the service interface, requires
 * in-app support at API version 3, records whether subscriptions are supported, and only then sets
 * setupDone. The listener hears the outcome of every attempt, success or failure. A helper
 * disposed before connection gets nothing stored and nothing reported. A disconnect clears
 * billingService but leaves setupDone as it was.
 */
package com.melneno.sem.billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

/**
 * The connection to the billing service: once it is connected, checks that in-app items (and
 * subscriptions) are supported, marks the helper set up and tells the listener.
 */
public final class IabServiceConnection implements ServiceConnection
{
    private final IabHelper helper;
    private final IabHelper.OnIabSetupFinishedListener listener;

    public IabServiceConnection(IabHelper h, IabHelper.OnIabSetupFinishedListener l)
    {
        helper = h;
        listener = l;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        if (helper.disposed) {
            return;
        }
        helper.logDebug("Billing service connected.");
        helper.billingService = IInAppBillingService.Stub.asInterface(service);
        String packageName = helper.context.getPackageName();
        IabResult result;
        try {
            int response = helper.billingService.isBillingSupported(3, packageName, "inapp");
            // A nonzero in-app check leaves setupDone false, so later operations fail
            // checkSetupDone.
            if (response != 0) {
                result = new IabResult(response, "Error checking for billing v3 support.");
            } else {
                // Subscription support does not decide setup; a failed check only leaves
                // subscriptionsSupported false.
                helper.subscriptionsSupported = helper.billingService.isBillingSupported(3, packageName, "subs") == 0;
                helper.setupDone = true;
                result = new IabResult(0, "Setup successful.");
            }
        } catch (RemoteException e) {
            result = new IabResult(-1001, "RemoteException while setting up in-app billing.");
        }
        if (listener != null) {
            listener.onIabSetupFinished(result);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        helper.logDebug("Billing service disconnected.");
        helper.billingService = null;
    }
}
