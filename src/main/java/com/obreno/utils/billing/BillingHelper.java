package com.obreno.utils.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.BillingServiceStandIn;
import com.obreno.dictionary.Package;
import com.obreno.utils.AppSettings;
import com.obreno.utils.ListResultListener;
import com.obreno.utils.Prefs;
import com.obreno.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's side of the store's billing service: product prices, the purchase flow, and the owned
 * purchases that still have to be registered on the app's server, which go to the listener's
 * onResults.
 */
public class BillingHelper {

    private static final String TAG = BillingHelper.class.getSimpleName();

    public static BillingHelper instance;

    private final Context context;
    /**
     * Follows the latest non-null listener passed to getInstance.
     */
    private ListResultListener listener;
    /**
     * Prices already asked for, by product id; null = the service knows no price for it.
     */
    private final Map<String, String> prices = new HashMap<String, String>();
    /**
     * Tokens of the owned purchases already handed to the listener.
     */
    private final Set<String> reportedTokens = new HashSet<String>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingHelper(Context context) {
        this.context = context;
        // Read by IabState: without billing the store asks the user to set up an account.
        Prefs.putBoolean("is_successfull_iab_init", BillingServiceStandIn.isBillingSupported());
    }

    /**
     * Creates the helper on the first call. A non-null listener replaces the stored one and gets
     * the owned purchases not handed on yet.
     */
    public static synchronized BillingHelper getInstance(Context ctx, ListResultListener listener) {
        if (instance == null) {
            instance = new BillingHelper(ctx);
        }
        if (listener != null) {
            instance.listener = listener;
            instance.reportOwnedPurchases();
        }
        return instance;
    }

    /**
     * Forgets the known prices, so the next call asks the service again.
     */
    public void clear() {
        prices.clear();
    }

    /**
     * Starts the purchase flow for the product googlePlayId. The developer payload is
     * licensePackage@login@password@dictionaryId@payload, login and password of the signed-in user
     * encoded with StringUtils.encode. A paid purchase is handed to the listener.
     */
    public void purchaseDictionary(String googlePlayId, String dictionaryId, Activity activity, String payload) {
        AppSettings.Credentials credentials = AppSettings.getCredentials();
        String developerPayload = context.getPackageName()
                + "@" + StringUtils.encode(credentials.getLogin())
                + "@" + StringUtils.encode(credentials.getPassword())
                + "@" + dictionaryId
                + "@" + (payload == null ? "" : payload);

        BillingServiceStandIn.Purchase purchase = BillingServiceStandIn.purchase(googlePlayId, developerPayload);
        if (purchase == null) {
            Log.i(TAG, "Purchase of " + googlePlayId + " not paid");
            return;
        }
        reportOwnedPurchases();
    }

    /**
     * Puts the billing service's price in place of each package's price where the service knows
     * one, and returns the same packages.
     */
    public ArrayList<Package> checkPurchases(ArrayList<Package> dictionaries) {
        for (Package dictionary : dictionaries) {
            String googlePlayId = dictionary.getGooglePlayId();
            if (googlePlayId == null) {
                continue;
            }
            if (!prices.containsKey(googlePlayId)) {
                prices.put(googlePlayId, BillingServiceStandIn.getSkuPrice(googlePlayId));
            }
            String price = prices.get(googlePlayId);
            if (price != null) {
                dictionary.setPrice(price);
            }
        }
        return dictionaries;
    }

    /**
     * The purchase is registered on the server: it is consumed, so it is not reported again.
     */
    public void applyPurchase(DictionaryEntry purchase) {
        if (purchase == null) {
            return;
        }
        BillingServiceStandIn.consumePurchase(purchase.getPurchaseToken());
    }

    /**
     * Hands the owned purchases not handed on yet to the listener, on the main thread.
     */
    private void reportOwnedPurchases() {
        if (listener == null) {
            return;
        }
        final List<DictionaryEntry> entries = new ArrayList<DictionaryEntry>();
        for (BillingServiceStandIn.Purchase purchase : BillingServiceStandIn.getPurchases()) {
            if (reportedTokens.add(purchase.getPurchaseToken())) {
                entries.add(new DictionaryEntry(purchase.getPurchaseToken(),
                        purchase.getDeveloperPayload(), purchase.getSignature()));
            }
        }
        if (entries.isEmpty()) {
            return;
        }
        final ListResultListener target = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                target.onResults(entries);
            }
        });
    }
}
