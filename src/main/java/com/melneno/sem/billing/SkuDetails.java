/*
 * Parses one DETAILS_LIST entry. A missing productId throws JSONException, while a missing title,
 * description or price becomes an empty string.
 */
package com.melneno.sem.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details, read from the store's JSON.
 */
public final class SkuDetails
{
    public final String sku;
    public final String title;
    public final String description;
    public final String price;

    SkuDetails(String json) throws JSONException
    {
        JSONObject o = new JSONObject(json);
        sku = o.getString("productId");
        title = o.optString("title");
        description = o.optString("description");
        price = o.optString("price");
    }
}
