/*
 * Bridges in-app billing to native game code. The constructor builds the public key and binds the
 * billing service, with this object as the setup listener. A successful setup registers a
 * purchases-updated receiver and tells the native side billing is ready. Inventory, purchase and
 * consume results then arrive through the listener methods, which keep the purchases map in step
 * and report codes and product data to native code. That map is guarded by its own lock, because
 * callbacks write it and isPurchased reads it.
 */
package com.melneno.sem;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.melneno.sem.billing.IabHelper;
import com.melneno.sem.billing.IabResult;
import com.melneno.sem.billing.IabServiceConnection;
import com.melneno.sem.billing.Inventory;
import com.melneno.sem.billing.Purchase;
import com.melneno.sem.billing.PurchaseReceiver;
import com.melneno.sem.billing.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SEMIAPHandler implements IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener,
        IabHelper.OnIabPurchaseFinishedListener,
        IabHelper.OnConsumeFinishedListener
{
    // One-based result codes; the native side receives them zero-based (code - 1)
    static final class ResponseCode
    {
        public static final int codeOne = 1;
        public static final int codeTwo = 2;
        public static final int codeThree = 3;
        public static final int codeGenericError = 4;
        public static final int codeUserCanceled = 5;
        public static final int codeItemUnavailable = 6;
        public static final int codePurchased = 7;
        /**
         * Lists all seven codes in ascending order.
         */
        private static final int[] codeValues = {
                codeOne, codeTwo, codeThree, codeGenericError, codeUserCanceled, codeItemUnavailable,
                codePurchased
        };
    }

    static native void onPurchaseIAPResult(String productID,
                                           int result,
                                           String msg);

    private static native void onUpdateIAPData(String productID,
                                               String titleLocale,
                                               String description,
                                               String priceLocale);

    public static native void onUpdateIAPsCompleted();

    private static native void onDeactivateAllIAPData();

    private static native void onIAPInitialised();

    public static native boolean onIsIAPConsumeable(String productID);

    boolean initialised = false;
    IabHelper helper;
    /**
     * Maps SKU to owned purchase; every access locks this map.
     */
    final HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();
    PurchaseReceiver purchaseReceiver;
    SEMActivity activity;

    public SEMIAPHandler(SEMActivity a)
    {
        activity = a;

        // Each key part must have an exact length or construction fails at once; the three parts
        // are joined in the order two, one, three.
        if (activity.getPublicKeyPartTwo().length() != 109) {
            throw new RuntimeException("");
        }

        if (activity.getPublicKeyPartOne().length() != 134) {
            throw new RuntimeException("");
        }

        if (activity.getPublicKeyPartThree().length() != 149) {
            throw new RuntimeException("");
        }

        final String publicKey = activity.getPublicKeyPartTwo() + activity.getPublicKeyPartOne()
                + activity.getPublicKeyPartThree();

        helper = new IabHelper(activity, publicKey);

        // These steps run the helper's setup directly: bind to the billing service, and the
        // connection reports back through onIabSetupFinished.
        helper.checkNotDisposed();
        if (helper.setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        helper.logDebug("Starting in-app billing setup.");
        helper.serviceConnection = new IabServiceConnection(helper, this);

        final Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");

        final List<ResolveInfo> services = helper.context.getPackageManager()
                .queryIntentServices(serviceIntent, 0);
        // With no resolvable billing service, setup fails synchronously with response 3, so
        // initialised stays false and native code is never told billing is ready.
        if (services != null && !services.isEmpty()) {
            helper.context.bindService(serviceIntent, helper.serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
        }
    }

    @Override
    public final void onIabSetupFinished(IabResult result)
    {
        // Any failed setup returns here without registering the receiver or notifying native code.
        if (!result.isSuccess()) {
            return;
        }

        if (helper != null) {
            // The activity serves as the receiver's update listener, so purchase broadcasts reach
            // it directly.
            purchaseReceiver = new PurchaseReceiver(activity);

            final IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");

            activity.registerReceiver(purchaseReceiver, filter);

            initialised = true;

            onIAPInitialised();
        }
    }

    @Override
    public final void onQueryInventoryFinished(IabResult result, Inventory inventory)
    {
        if (helper != null) {
            // Failure still sends the completion signal, so the native side is not left waiting
            // for product data.
            if (result.isFailure()) {
                Log.d("SEMActivity", "IAP Query Failed: " + result);
                onUpdateIAPsCompleted();
            } else {
                final ArrayList<Purchase> purchases = new ArrayList<Purchase>(
                        inventory.purchaseMap.values());

                for (Purchase purchase : purchases) {
                    // Owned purchases the native side marks consumable are reported again as
                    // purchased (7 - 1 = 6), so it can act on them; every purchase is recorded
                    // regardless.
                    if (onIsIAPConsumeable(purchase.sku)) {
                        onPurchaseIAPResult(purchase.sku, ResponseCode.codePurchased - 1, "");
                    }

                    synchronized (this.purchases) {
                        this.purchases.put(purchase.sku, purchase);
                    }
                }

                // Clears all product data on the native side before re-sending each SKU, so
                // products missing from this inventory stay deactivated.
                onDeactivateAllIAPData();

                final ArrayList<SkuDetails> details = new ArrayList<SkuDetails>(
                        inventory.skuDetailsMap.values());

                for (SkuDetails detail : details) {
                    onUpdateIAPData(detail.sku, detail.title, detail.description,
                            detail.price);
                }

                onUpdateIAPsCompleted();
            }
        }
    }

    @Override
    public final void onIabPurchaseFinished(IabResult result, Purchase purchase)
    {
        if (helper != null) {
            if (result.isFailure()) {
                // Maps billing responses onto one-based codes, then subtracts one: -1005 gives
                // user-canceled (5 → 4), -1008 gives item-unavailable (6 → 5), and anything else
                // gives generic error (4 → 3).
                int res = ResponseCode.codeGenericError;
                if (result.response == -1005) {
                    res = ResponseCode.codeUserCanceled;
                } else if (result.response == -1008) {
                    res = ResponseCode.codeItemUnavailable;
                }
                onPurchaseIAPResult("", res - 1, result.message);
            } else {
                // Success reports code 6 (7 - 1) and records the purchase, so isPurchased turns
                // true for that SKU.
                onPurchaseIAPResult(purchase.sku, ResponseCode.codePurchased - 1, "");

                synchronized (purchases) {
                    purchases.put(purchase.sku, purchase);
                }
            }
        }
    }

    @Override
    public final void onConsumeFinished(Purchase purchase, IabResult result)
    {
        if (helper != null) {
            if (!result.isFailure()) {
                synchronized (purchases) {
                    // A consumed item is no longer owned, so removing it makes isPurchased false
                    // for that SKU.
                    purchases.remove(purchase.sku);
                }
            } else {
                Log.e("IAPHandler", "Error: Failed to consume iap.");
            }
        }
    }

    /**
     * Reads the flag under the instance lock; it becomes true only after a successful setup.
     */
    public final synchronized boolean isInitialised()
    {
        return initialised;
    }

    public final boolean isPurchased(String productID)
    {
        synchronized (purchases) {
            // Answers from the cached map, so the result reflects only the purchases recorded so
            // far.
            return purchases.containsKey(productID);
        }
    }
}
