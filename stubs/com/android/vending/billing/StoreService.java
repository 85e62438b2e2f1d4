// Stand-in for Google Play's billing service, in this process. It answers unpaid: it owns no purchase
// unless a caller adds one, and it cannot sign with the app's key.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class StoreService extends IInAppBillingService.Stub
{
    private final Context context;
    private final Map<String, String> products = new LinkedHashMap<>();
    private final Map<String, String[]> purchases = new LinkedHashMap<>();

    public StoreService(Context context)
    {
        this.context = context;
    }

    public synchronized void addProduct(String sku, String title, String description, String price)
    {
        products.put(sku, new JSONObject(Map.of("productId", sku, "type", "inapp", "title", title,
                "description", description, "price", price)).toString());
    }

    // Records an owned purchase with the given signature and returns its data.
    public synchronized String addPurchase(String sku, String signature)
    {
        String token = UUID.randomUUID().toString();
        // The data holds fewer fields than Play's purchase data, which also carries orderId,
        // purchaseTime and developerPayload.
        String data = new JSONObject(Map.of("productId", sku, "packageName", context.getPackageName(),
                "purchaseToken", token, "purchaseState", 0)).toString();
        purchases.put(sku, new String[] {data, signature, token});
        return data;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return apiVersion >= 3 ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.containsKey(sku)) {
                details.add(products.get(sku));
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload)
    {
        if (!products.containsKey(sku)) {
            return response(4);
        }
        Intent intent = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken)
    {
        // Type and continuation token are ignored here, so every owned item comes back in one page
        // with no continuation token, unlike the Play service, which pages its results and answers
        // in-app and subscription types apart.
        ArrayList<String> skus = new ArrayList<>(purchases.keySet());
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : purchases.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        for (Map.Entry<String, String[]> purchase : purchases.entrySet()) {
            if (purchase.getValue()[2].equals(purchaseToken)) {
                purchases.remove(purchase.getKey());
                return 0;
            }
        }
        return 8;
    }

    private static Bundle response(int code)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
