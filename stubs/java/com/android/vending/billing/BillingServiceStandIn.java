package com.android.vending.billing;

import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app store's in-app billing service (Google Play billing), which this build
 * cannot reach. It knows no purchase: every purchase request is answered "not paid". Only a
 * test's own call to recordPurchase records an owned purchase (with a random purchase token and
 * signature). It knows the price of each product that the stand-in server's catalogue sells, as
 * the store's console holds it. The stand-in server asks isRecordedPurchase whether a purchase
 * signature it is sent belongs to a recorded purchase of a product.
 */
public final class BillingServiceStandIn {

    private static final String TAG = "BillingServiceStandIn";
    private static final SecureRandom random = new SecureRandom();
    private static final List<Purchase> purchases = new ArrayList<Purchase>();
    private static final Map<String, String> skuPrices = new HashMap<String, String>();
    static {
        // The paid dictionary EN_TRAVEL and its product at the current promo's 15% discount.
        skuPrices.put("obreno.dictionary.en_travel", "99,00");
        skuPrices.put("obreno.dictionary.en_travel.discount15", "84,15");
    }
    private static Purchase lastRequest;

    private BillingServiceStandIn() {
    }

    /**
     * One purchase of a product (sku), as the billing service reports it.
     */
    public static final class Purchase {
        private final String sku;
        private final String developerPayload;
        private final String purchaseToken;
        private final String signature;
        private boolean consumed = false;

        Purchase(String sku, String developerPayload, String purchaseToken, String signature) {
            this.sku = sku;
            this.developerPayload = developerPayload;
            this.purchaseToken = purchaseToken;
            this.signature = signature;
        }

        public String getSku() {
            return sku;
        }

        public String getDeveloperPayload() {
            return developerPayload;
        }

        public String getPurchaseToken() {
            return purchaseToken;
        }

        public String getSignature() {
            return signature;
        }
    }

    public static boolean isBillingSupported() {
        return true;
    }

    /**
     * The purchase flow for one product. The stand-in takes no payment, so the answer is always
     * "not paid" (null).
     */
    public static synchronized Purchase purchase(String sku, String developerPayload) {
        Log.i(TAG, "purchase of " + sku + " answered: not paid");
        lastRequest = new Purchase(sku, developerPayload, null, null);
        return null;
    }

    /**
     * For tests only: the product and developer payload of the last purchase flow (not paid, no
     * token), or null.
     */
    public static synchronized Purchase getLastPurchaseRequest() {
        return lastRequest;
    }

    /**
     * The owned purchases that have not been consumed yet.
     */
    public static synchronized List<Purchase> getPurchases() {
        List<Purchase> owned = new ArrayList<Purchase>();
        for (Purchase purchase : purchases) {
            if (!purchase.consumed) {
                owned.add(purchase);
            }
        }
        return owned;
    }

    /**
     * Consumes the owned purchase with this token; false when there is none.
     */
    public static synchronized boolean consumePurchase(String purchaseToken) {
        for (Purchase purchase : purchases) {
            if (!purchase.consumed && purchase.purchaseToken.equals(purchaseToken)) {
                purchase.consumed = true;
                return true;
            }
        }
        return false;
    }

    /**
     * The localized price of a product, or null when the product's price is not known.
     */
    public static synchronized String getSkuPrice(String sku) {
        return skuPrices.get(sku);
    }

    /**
     * For tests only: records an owned purchase of sku with the given developer payload.
     */
    public static synchronized void recordPurchase(String sku, String developerPayload) {
        purchases.add(new Purchase(sku, developerPayload, randomString(), randomString()));
    }

    /**
     * True when a recorded purchase (consumed or not) of sku carries this signature.
     */
    public static synchronized boolean isRecordedPurchase(String signature, String sku) {
        for (Purchase purchase : purchases) {
            if (purchase.signature.equals(signature) && purchase.sku.equals(sku)) {
                return true;
            }
        }
        return false;
    }

    private static String randomString() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }
}
