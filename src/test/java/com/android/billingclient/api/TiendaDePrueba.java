package com.android.billingclient.api;

import org.json.JSONException;

/** Pone en la tienda de prueba de Play Billing una compra pagada (solo las pruebas lo hacen) y la vacia. */
public final class TiendaDePrueba {

    private TiendaDePrueba() {
    }

    public static void agregarCompraPagada(String sku, String token) throws JSONException {
        String json = "{\"productIds\":[\"" + sku + "\"],\"purchaseToken\":\"" + token + "\",\"orderId\":\"GPA.0001\","
                + "\"purchaseState\":1,\"acknowledged\":false,\"autoRenewing\":true,\"purchaseTime\":"
                + System.currentTimeMillis() + "}";
        BillingClient.compras.add(new Purchase(json, "firma"));
    }

    public static void vaciar() {
        BillingClient.compras.clear();
    }
}
