// Stand-in for Play Billing 4.x com.android.billingclient.api.Purchase: a purchase read from its
// JSON with org.json. Keys: "productIds" (array of SKUs; a single "productId" also works),
// "purchaseToken", "orderId", "purchaseState" (holding the PurchaseState value itself: 1 PURCHASED,
// 2 PENDING, 0 UNSPECIFIED_STATE; default 1), "acknowledged", "autoRenewing" (both default false)
// and "purchaseTime" (milliseconds, default 0). The stand-in store never makes a Purchase: only
// test code builds one and puts it into BillingClient.compras.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {

    private final ArrayList<String> skus = new ArrayList<>();
    private final String purchaseToken;
    private final String orderId;
    private final int purchaseState;
    private final boolean autoRenewing;
    private final long purchaseTime;
    /** Set by BillingClient.acknowledgePurchase. */
    private volatile boolean acknowledged;

    /** The signature is not checked. */
    public Purchase(String originalJson, String signature) throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                skus.add(ids.getString(i));
            }
        } else if (json.has("productId")) {
            skus.add(json.getString("productId"));
        }
        purchaseToken = json.optString("purchaseToken", null);
        orderId = json.optString("orderId", null);
        purchaseState = json.optInt("purchaseState", PurchaseState.PURCHASED);
        acknowledged = json.optBoolean("acknowledged", false);
        autoRenewing = json.optBoolean("autoRenewing", false);
        purchaseTime = json.optLong("purchaseTime", 0L);
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(skus);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    void setAcknowledged() {
        acknowledged = true;
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    /** The answer of BillingClient.queryPurchases. */
    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        /** The held purchases; null when the client was not connected. */
        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
