/*
 * A service connection fills in billingService and sets setupDone, and only after that can
 * inventory queries, purchase results and consumes run. Under asyncLock, flagStartAsync claims the
 * single operation slot and flagEndAsync frees it. If disposeAfterAsync is set, flagEndAsync also
 * disposes the helper. Inventory queries run on a new thread and post their answer to the main
 * looper. Purchase results arrive through handleActivityResult and are answered on the caller's
 * thread. Store data is kept only when its RSA signature checks against the public key.
 */
package com.melneno.sem.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (version 3). One asynchronous operation runs at a time,
 * and every purchase is verified against the app's public key.
 */
public final class IabHelper
{
    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Indexed by store response code, so entry k describes code k for 0 through 8.
     */
    private static final String[] storeDescriptions = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/"
            + "4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
    /**
     * Indexed by -1000 - code, so entry 0 describes -1000 and entry 10 describes -1010.
     * getResponseDesc relies on this order.
     */
    private static final String[] helperDescriptions = ("-1000:Error/-1001:Remote exception during initialization/"
            + "-1002:Bad response received/-1003:Purchase signature verification failed/-1004:Send intent failed/"
            + "-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/"
            + "-1009:Subscriptions not available/-1010:Invalid consumption attempt").split("/");

    /**
     * Application context taken from the constructor argument. dispose clears it, so any later use
     * after dispose must be stopped by checkNotDisposed.
     */
    public Context context;
    public IInAppBillingService billingService;
    public IabServiceConnection serviceConnection;
    public boolean setupDone = false;
    public boolean subscriptionsSupported = false;
    /**
     * Guards asyncInProgress and asyncOperation between the calling thread and the worker threads
     * that end operations.
     */
    public final Object asyncLock = new Object();
    public boolean asyncInProgress = false;
    /**
     * When set, the next flagEndAsync disposes the helper as soon as the running operation ends.
     */
    public boolean disposeAfterAsync = false;
    /**
     * Compared in handleActivityResult to pick out the purchase flow's result from other activity
     * results.
     */
    public int requestCode;
    public OnIabPurchaseFinishedListener purchaseListener;
    public String purchasingItemType;
    /**
     * Package-private so the connection and the consume runnable can drop callbacks after dispose.
     * Once set, it is never reset.
     */
    boolean disposed = false;
    /**
     * Used only in log and error messages; it is empty while no operation runs.
     */
    private String asyncOperation = "";
    private final String publicKey;

    public IabHelper(Context ctx, String base64PublicKey)
    {
        context = ctx.getApplicationContext();
        publicKey = base64PublicKey;
    }

    public final void checkNotDisposed()
    {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    public final void checkSetupDone(String operation)
    {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * A busy helper throws -1008 at once instead of waiting, so callers must treat a busy helper
     * as a failed start.
     */
    public final void flagStartAsync(String operation) throws IabException
    {
        synchronized (asyncLock) {
            if (asyncInProgress) {
                throw new IabException(-1008, "Can't start async operation (" + operation
                        + ") because another async operation (" + asyncOperation + ") is in progress.");
            }
            asyncOperation = operation;
            asyncInProgress = true;
            logDebug("Starting async operation: " + operation);
        }
    }

    /**
     * Clears the flag whether or not an operation was running. Worker threads call it, and so does
     * handleActivityResult.
     */
    public final void flagEndAsync()
    {
        synchronized (asyncLock) {
            logDebug("Ending async operation: " + asyncOperation);
            asyncOperation = "";
            asyncInProgress = false;
            if (disposeAfterAsync) {
                try {
                    // dispose takes asyncLock again on the same thread, which Java monitors allow.
                    // asyncInProgress was cleared just above, so dispose's busy check passes.
                    dispose();
                } catch (IabException e) {
                    logError("Dispose after async operation failed: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Refuses to run while an operation is in progress. Otherwise it unbinds the service and drops
     * every reference, after which checkNotDisposed makes every guarded call throw.
     */
    public final void dispose() throws IabException
    {
        synchronized (asyncLock) {
            if (asyncInProgress) {
                throw new IabException(-1008, "Can't dispose because an async operation (" + asyncOperation
                        + ") is in progress.");
            }
        }
        logDebug("Disposing.");
        setupDone = false;
        // Unbinding needs both values, so a helper that never bound skips the unbind, and so does
        // a helper disposed a second time.
        if (serviceConnection != null && context != null) {
            context.unbindService(serviceConnection);
        }
        disposed = true;
        context = null;
        serviceConnection = null;
        billingService = null;
        purchaseListener = null;
    }

    public final void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) throws IabException
    {
        // Created on the calling thread, before any check, so the result is always posted to the
        // main thread whichever thread started the query.
        final Handler handler = new Handler(Looper.getMainLooper());
        // These checks run before the flag is claimed, so an IllegalStateException here leaves no
        // operation marked as running.
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        new Thread(() -> {
            IabResult result = new IabResult(0, "Inventory refresh successful.");
            Inventory inventory = new Inventory();
            try {
                // Owned items are read first, and a failure skips the price query. For example,
                // response 6 from the store is thrown as an IabException and reaches the listener
                // as code 6.
                int response = queryPurchases(inventory);
                if (response != 0) {
                    throw new IabException(response, "Error refreshing inventory (querying owned items).");
                }
                response = querySkuDetails ? querySkuDetails(inventory, moreSkus) : 0;
                if (response != 0) {
                    throw new IabException(response, "Error refreshing inventory (querying prices of items).");
                }
            } catch (RemoteException e) {
                result = new IabResult(-1001, "Remote exception while refreshing inventory.");
            } catch (JSONException e) {
                result = new IabResult(-1002, "Error parsing JSON response while refreshing inventory.");
            } catch (IabException e) {
                // The IabException already carries the store's or helper's code, so the listener
                // receives that code unchanged.
                result = e.result;
            }
            // The flag is released before the callback is posted, so the listener can start a new
            // operation straight away.
            flagEndAsync();
            final IabResult finalResult = result;
            // The inventory is posted even on failure, and it may be partly filled.
            if (!disposed && listener != null) {
                handler.post(() -> listener.onQueryInventoryFinished(finalResult, inventory));
            }
        }).start();
    }

    private int queryPurchases(Inventory inventory) throws RemoteException, JSONException
    {
        Bundle owned = billingService.getPurchases(3, context.getPackageName(), "inapp", null);
        int response = getResponseCodeFromBundle(owned);
        // A nonzero RESPONSE_CODE is returned as is, before either list is read.
        if (response != 0) {
            return response;
        }
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // Missing lists count as a bad response (-1002). The two lists are read pairwise, with
        // signature i belonging to data i.
        if (data == null || signatures == null) {
            return -1002;
        }
        for (int i = 0; i < data.size(); i++) {
            // An item that fails verification is logged and left out rather than reported, and the
            // query still returns 0.
            if (verifyPurchase(data.get(i), signatures.get(i))) {
                Purchase purchase = new Purchase(data.get(i));
                // Keyed by sku, so a later entry with the same sku replaces an earlier one.
                inventory.purchaseMap.put(purchase.sku, purchase);
            } else {
                Log.w("IabHelper", "Purchase signature verification **FAILED**. Not adding item.");
            }
        }
        return 0;
    }

    private int querySkuDetails(Inventory inventory, List<String> skus) throws RemoteException, JSONException
    {
        // With no skus to price, the query counts as success and skuDetailsMap stays empty.
        if (skus == null || skus.isEmpty()) {
            return 0;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = billingService.getSkuDetails(3, context.getPackageName(), "inapp", query);
        ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
        // Without DETAILS_LIST the bundle's code is used. A missing or zero code still becomes
        // -1002, because no details came back.
        if (list == null) {
            int response = getResponseCodeFromBundle(details);
            return response != 0 ? response : -1002;
        }
        for (String json : list) {
            SkuDetails detail = new SkuDetails(json);
            inventory.skuDetailsMap.put(detail.sku, detail);
        }
        return 0;
    }

    /**
     * Returns false only for other request codes. For its own code it always ends the async
     * operation, answers purchaseListener synchronously and returns true.
     */
    public final boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != this.requestCode) {
            return false;
        }
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        // The flag is released before the data is parsed, so even a malformed result frees the
        // helper for the next operation.
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        if (data == null) {
            result = new IabResult(-1002, "Null data in IAB result");
        } else {
            // When there are no extras the response is taken as 0, and the outcome then depends on
            // resultCode alone.
            int response = data.getExtras() == null ? 0 : getResponseCodeFromBundle(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // Worked cases: RESULT_OK with code 0 and validly signed data gives 0 and a Purchase.
            // RESULT_OK with code 7 gives 7. RESULT_CANCELED gives -1005 whatever the code. Any
            // other resultCode gives -1006.
            if (resultCode == Activity.RESULT_OK && response == 0) {
                if (purchaseData == null || signature == null) {
                    result = new IabResult(-1008, "IAB returned null purchaseData or dataSignature");
                } else if (!verifyPurchase(purchaseData, signature)) {
                    result = new IabResult(-1003, "Signature verification failed.");
                } else {
                    try {
                        purchase = new Purchase(purchaseData);
                        result = new IabResult(0, "Success");
                    } catch (JSONException e) {
                        result = new IabResult(-1002, "Failed to parse purchase data.");
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                result = new IabResult(-1005, "User canceled.");
            } else {
                result = new IabResult(-1006, "Unknown purchase response.");
            }
        }
        // purchase stays null on every path except the success path.
        if (purchaseListener != null) {
            purchaseListener.onIabPurchaseFinished(result, purchase);
        }
        return true;
    }

    /**
     * Rebuilds the X.509 key from base64 on every call, then checks a SHA1withRSA signature over
     * the data's bytes in the platform default charset. Any exception, including malformed base64
     * or key bytes, counts as a failed check.
     */
    private boolean verifyPurchase(String signedData, String signature)
    {
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logError("Signature check failed: " + e);
            return false;
        }
    }

    /**
     * A missing RESPONSE_CODE means 0. Any Number is narrowed with intValue, and any other type
     * throws instead of being guessed at.
     */
    public final int getResponseCodeFromBundle(Bundle bundle)
    {
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) {
            return 0;
        } else if (code instanceof Number) {
            return ((Number) code).intValue();
        }
        throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
    }

    /**
     * Examples: 7 gives "7:Item Already Owned", and -1003 maps to index 3, "-1003:Purchase
     * signature verification failed". 9 and -1011 fall outside the tables and give "9:Unknown" and
     * "-1011:Unknown".
     */
    public static String getResponseDesc(int code)
    {
        String[] descriptions = code < 0 ? helperDescriptions : storeDescriptions;
        int index = code < 0 ? -1000 - code : code;
        if (index < 0 || index >= descriptions.length) {
            return code + ":Unknown";
        }
        return descriptions[index];
    }

    public final void logDebug(String message)
    {
        Log.d("IabHelper", message);
    }

    public final void logError(String message)
    {
        Log.e("IabHelper", "In-app billing error: " + message);
    }
}
