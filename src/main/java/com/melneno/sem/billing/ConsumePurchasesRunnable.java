/*
 * When run, the runnable calls the billing service once per purchase, in list order, and collects
 * one IabResult per purchase. The helper's async flag is released only after the last call has
 * returned, so no other operation can claim the helper while calls are still in flight. The
 * listener callbacks are posted to the handler afterwards, and none are posted if the helper was
 * disposed in the meantime.
 */
package com.melneno.sem.billing;

import android.os.Handler;
import android.os.RemoteException;

import java.util.List;

/**
 * Consumes each purchase at the store, ends the helper's async operation, then answers each
 * onConsumeFinished on the handler's thread.
 */
public final class ConsumePurchasesRunnable implements Runnable
{
    private final IabHelper helper;
    private final List<Purchase> purchases;
    private final IabHelper.OnConsumeFinishedListener listener;
    private final Handler handler;

    public ConsumePurchasesRunnable(IabHelper h, List<Purchase> p, IabHelper.OnConsumeFinishedListener l, Handler uiHandler)
    {
        helper = h;
        purchases = p;
        listener = l;
        handler = uiHandler;
    }

    @Override
    public final void run()
    {
        // Results are kept by index so that each posted callback pairs purchases.get(i) with
        // results[i]. An empty list makes no service calls and posts nothing, but it still ends
        // the async operation.
        final IabResult[] results = new IabResult[purchases.size()];
        for (int i = 0; i < results.length; i++) {
            results[i] = consume(purchases.get(i));
        }
        helper.flagEndAsync();
        if (!helper.disposed && listener != null) {
            for (int i = 0; i < results.length; i++) {
                final Purchase purchase = purchases.get(i);
                final IabResult result = results[i];
                // The purchase and result are copied into final locals because the lambda runs
                // later, on the handler's thread, after the loop variable has moved on.
                handler.post(() -> listener.onConsumeFinished(purchase, result));
            }
        }
    }

    private IabResult consume(Purchase purchase)
    {
        // A null or empty token is answered here with -1007, and the service is not called.
        if (purchase.token == null || purchase.token.isEmpty()) {
            return new IabResult(-1007, "PurchaseInfo is missing token for sku: " + purchase.sku);
        }
        try {
            // The 3 is the billing API version passed on every service call. A nonzero response
            // from the service becomes the result code unchanged.
            int response = helper.billingService.consumePurchase(3, helper.context.getPackageName(), purchase.token);
            if (response != 0) {
                return new IabResult(response, "Error consuming sku " + purchase.sku);
            }
            return new IabResult(0, "Successful consume of sku " + purchase.sku);
        } catch (RemoteException e) {
            return new IabResult(-1001, "Remote exception while consuming. PurchaseInfo: " + purchase.sku);
        }
    }
}
