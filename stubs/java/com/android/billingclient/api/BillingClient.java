// Stand-in for Play Billing 4.x com.android.billingclient.api.BillingClient (the Play Store's
// billing service): a store that connects at once and knows the subscription products listed in
// productos.properties (SKU=price text, read from the class path). It takes no payments: it holds
// the purchases in the static list `compras`, which the stand-in leaves empty, so queryPurchases
// gives an empty list and launchBillingFlow answers USER_CANCELED with no purchases. Only test
// code (in this package) may add a paid Purchase to `compras`; then launchBillingFlow for its SKU
// answers OK with it, queryPurchases lists it and acknowledgePurchase marks it acknowledged.
// Listeners are called later on the main thread, as the library does (a posted message on the
// main looper).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public final class BillingClient {

    /** Purchases the store holds. Empty in the stand-in; only tests add to it. */
    static final List<Purchase> compras = Collections.synchronizedList(new ArrayList<>());

    private static Properties products;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Connects at once: the listener is told OK. */
    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        mainThread.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    /** OK for every feature once connected. */
    public BillingResult isFeatureSupported(String feature) {
        return result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    /** Answers OK with the details of the asked SKUs that productos.properties lists. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (!ready) {
            mainThread.post(() -> listener.onSkuDetailsResponse(
                    result(BillingResponseCode.SERVICE_DISCONNECTED), null));
            return;
        }
        Properties known = products();
        final List<SkuDetails> details = new ArrayList<>();
        if (SkuType.SUBS.equals(params.getType())) {
            for (String sku : params.getSkusList()) {
                String price = sku == null ? null : known.getProperty(sku);
                if (price != null) {
                    details.add(new SkuDetails(sku, price));
                }
            }
        }
        mainThread.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    /** The held subscription purchases (none in the stand-in). */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        }
        List<Purchase> held = new ArrayList<>();
        if (SkuType.SUBS.equals(skuType)) {
            synchronized (compras) {
                held.addAll(compras);
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), held);
    }

    /**
     * Opens no screen and takes no payment. The PurchasesUpdatedListener is then told
     * USER_CANCELED with no purchases, or OK with the held purchase when `compras` holds one
     * for the SKU.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            final BillingResult disconnected = result(BillingResponseCode.SERVICE_DISCONNECTED);
            mainThread.post(() -> purchasesUpdatedListener.onPurchasesUpdated(disconnected, null));
            return disconnected;
        }
        String sku = params.getSkuDetails() == null ? null : params.getSkuDetails().getSku();
        Purchase held = null;
        synchronized (compras) {
            for (Purchase purchase : compras) {
                if (sku != null && purchase.getSkus().contains(sku)) {
                    held = purchase;
                    break;
                }
            }
        }
        if (held == null) {
            mainThread.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    result(BillingResponseCode.USER_CANCELED), null));
        } else {
            final List<Purchase> bought = new ArrayList<>(Collections.singletonList(held));
            mainThread.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    result(BillingResponseCode.OK), bought));
        }
        return result(BillingResponseCode.OK);
    }

    /** OK (and the purchase becomes acknowledged) for a held purchase, else ITEM_NOT_OWNED. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            final AcknowledgePurchaseResponseListener listener) {
        int code;
        if (!ready) {
            code = BillingResponseCode.SERVICE_DISCONNECTED;
        } else {
            code = BillingResponseCode.ITEM_NOT_OWNED;
            synchronized (compras) {
                for (Purchase purchase : compras) {
                    if (purchase.getPurchaseToken() != null
                            && purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                        purchase.setAcknowledged();
                        code = BillingResponseCode.OK;
                        break;
                    }
                }
            }
        }
        final BillingResult answer = result(code);
        mainThread.post(() -> listener.onAcknowledgePurchaseResponse(answer));
    }

    private static BillingResult result(int code) {
        switch (code) {
            case BillingResponseCode.OK:
                return new BillingResult(code, "");
            case BillingResponseCode.USER_CANCELED:
                return new BillingResult(code, "No se realizó ningún pago.");
            case BillingResponseCode.ITEM_NOT_OWNED:
                return new BillingResult(code, "La compra no existe.");
            case BillingResponseCode.SERVICE_DISCONNECTED:
                return new BillingResult(code, "El cliente de compras no está conectado.");
            default:
                return new BillingResult(code, "");
        }
    }

    private static synchronized Properties products() {
        if (products == null) {
            Properties loaded = new Properties();
            try (InputStream in = BillingClient.class.getResourceAsStream("productos.properties")) {
                if (in == null) {
                    throw new IllegalStateException("productos.properties is not on the class path");
                }
                loaded.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read productos.properties", e);
            }
            products = loaded;
        }
        return products;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }
}
