package com.melneno.sem.billing;

import java.util.HashMap;

/**
 * What the store answered to an inventory query: the owned purchases and the products' details, by sku.
 */
public final class Inventory
{
    /**
     * Keyed by sku, so there is one purchase per sku and a later one replaces an earlier one.
     */
    public final HashMap<String, Purchase> purchaseMap = new HashMap<String, Purchase>();
    public final HashMap<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();
}
