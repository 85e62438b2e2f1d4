/*
 * Runs billing through SEMEngine against the store object that AppRun registers. It covers setup
 * without a store, setup and a requery on the purchases-updated broadcast, product updates,
 * launching and answering purchases, the one-operation-at-a-time rule, and signature checks. await
 * pumps the main looper for results posted from the inventory thread.
 */
package com.melneno.sem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class SEMIAPHandlerTest extends AppRun
{
    private void purchase(String sku)
    {
        SEMEngine.purchaseIAP(sku);
        // Idles so that a result posted to the main looper is logged before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutTheStoreBillingStaysOff()
    {
        start(false);
        // With no bound service, setup never completes, so this update must reach no engine
        // callback.
        SEMEngine.updateIAPs(new String[] {"coins"});
        assertFalse(SEMEngine.isIAPEnabledStatic());
        assertFalse(SEMEngine.isIAPUseable());
        assertFalse(engine().contains("onIAPInitialised"));
        assertFalse(engine().contains("onUpdateIAPsCompleted"));
    }

    @Test
    public void setupWithTheStoreInitialisesAndAPurchaseUpdateRequeries() throws Exception
    {
        start(true);
        assertTrue(engine().contains("onIAPInitialised"));
        assertTrue(SEMEngine.isIAPEnabledStatic());
        // The broadcast must lead to a fresh inventory query, and the test waits for that query to
        // complete.
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        await("onUpdateIAPsCompleted");
    }

    @Test
    public void updateReportsEachProductTheStoreKnows() throws Exception
    {
        start(true);
        ShadowLog.clear();
        // The store does not know gems, so the four lines are the deactivate line, the two known
        // products and the completion, with nothing for gems.
        SEMEngine.updateIAPs(new String[] {"coins", "no_ads", "gems"});
        await("onUpdateIAPsCompleted");
        List<String> lines = engine();
        assertEquals("onDeactivateAllIAPData", lines.get(0));
        assertTrue(lines.containsAll(List.of("onUpdateIAPData coins Coins A bag of coins $0.99",
                "onUpdateIAPData no_ads No ads Removes the ads $1.99")));
        assertEquals(4, lines.size());
    }

    @Test
    public void purchaseLaunchesTheBuyIntentOrReportsAnUnknownSku()
    {
        start(true);
        ShadowLog.clear();
        purchase("gems");
        // An unknown sku is answered at once with code 3 and an empty sku field. A known sku
        // launches the buy intent with request code 10001, the code the activity-result tests pass
        // back.
        assertEquals(List.of("onPurchaseIAPResult  3 Unable to buy item"), engine());
        purchase("coins");
        assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    }

    @Test
    public void cancelledPurchaseAnswersCancelled()
    {
        start(true);
        purchase("coins");
        ShadowLog.clear();
        activity.onActivityResult(10001, Activity.RESULT_CANCELED, new Intent());
        assertEquals(List.of("onPurchaseIAPResult  4 User canceled."), engine());
    }

    @Test
    public void secondPurchaseWhileOneRunsIsBusy()
    {
        start(true);
        // The first buy flow is left unanswered, so its operation still holds the helper and the
        // second purchase is refused as busy.
        purchase("coins");
        ShadowLog.clear();
        purchase("no_ads");
        assertEquals(List.of("onPurchaseIAPResult no_ads 3 Error: Busy"), engine());
    }

    @Test
    public void purchaseThatFailsTheSignatureIsRefused()
    {
        start(true);
        // The store records the purchase with the signature given here. handleActivityResult
        // rejects that signature against the app's key with -1003, so nothing becomes owned.
        String data = store.addPurchase("coins", "c2lnbmVkIGJ5IG5vYm9keQ==");
        purchase("coins");
        ShadowLog.clear();
        activity.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVkIGJ5IG5vYm9keQ=="));
        assertEquals(List.of("onPurchaseIAPResult  3 Signature verification failed."), engine());
        assertFalse(SEMEngine.isIAPOwned("coins"));
    }

    @Test
    public void unverifiedStorePurchaseIsNotOwnedNorConsumed() throws Exception
    {
        start(true);
        // The test expects this store purchase to fail verification. The inventory therefore
        // leaves it out, it is not owned, and consuming it must leave it in the store.
        store.addPurchase("coins", "");
        SEMEngine.updateIAPs(new String[] {"coins"});
        await("onUpdateIAPsCompleted");
        assertFalse(SEMEngine.isIAPOwned("coins"));
        SEMEngine.consumeIAP("coins");
        // Queries the store object directly, at API version 3 for the app's package, to confirm
        // the item is still listed.
        assertTrue(store.getPurchases(3, "com.melneno.dishpig", "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains("coins"));
    }
}
