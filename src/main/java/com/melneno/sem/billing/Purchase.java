package com.melneno.sem.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, read from the store's purchase data.
 */
public final class Purchase
{
    public final String sku;
    final String token;

    Purchase(String json) throws JSONException
    {
        JSONObject o = new JSONObject(json);
        // productId is required and throws JSONException when absent. A missing purchaseToken
        // gives an empty string, which consume answers with -1007.
        sku = o.getString("productId");
        token = o.optString("purchaseToken");
    }
}
