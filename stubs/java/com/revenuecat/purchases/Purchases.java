/*
 * Stand-in for RevenueCat's Purchases client (the purchases AAR), which needs RevenueCat's servers
 * and Google Play's billing service. It has only what the app calls. Its current offering comes
 * from stubs/resources/revenuecat-offerings.json. It answers unpaid: no active entitlement, and a
 * purchase fails, unless a test calls allowPurchasesForTesting. Callbacks arrive on the main
 * thread, as RevenueCat's do.
 */
package com.revenuecat.purchases;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.revenuecat.purchases.interfaces.MakePurchaseListener;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener;
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public final class Purchases {

    private static final String ENTITLEMENT = "pro";
    private static Purchases sharedInstance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean purchasesAllowed;
    private String subscribedSku;
    private Date purchaseDate;
    private Date expirationDate;

    private Purchases() {
    }

    /**
     * Both arguments are ignored here, unlike RevenueCat, which uses the API key to set up its
     * client.
     */
    public static Purchases configure(Context context, String apiKey) {
        sharedInstance = new Purchases();
        return sharedInstance;
    }

    public static Purchases getSharedInstance() {
        if (sharedInstance == null) throw new IllegalStateException("Purchases is not configured");
        return sharedInstance;
    }

    /** Only for tests: lets the purchases that follow go through. */
    public void allowPurchasesForTesting(boolean allowed) {
        purchasesAllowed = allowed;
    }

    public void getOfferings(final ReceiveOfferingsListener listener) {
        try {
            final Offerings offerings = readOfferings();
            mainHandler.post(new Runnable() {
                public void run() {
                    listener.onReceived(offerings);
                }
            });
        } catch (final JSONException e) {
            mainHandler.post(new Runnable() {
                public void run() {
                    listener.onError(new PurchasesError(PurchasesErrorCode.UnexpectedBackendResponseError, e.getMessage()));
                }
            });
        }
    }

    public void getPurchaserInfo(final ReceivePurchaserInfoListener listener) {
        final PurchaserInfo purchaserInfo = purchaserInfo();
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onReceived(purchaserInfo);
            }
        });
    }

    public void restorePurchases(ReceivePurchaserInfoListener listener) {
        getPurchaserInfo(listener);
    }

    /**
     * The activity is ignored and no billing screen opens, unlike RevenueCat. A successful
     * purchase here expires one year ahead for ANNUAL and one month ahead for every other package
     * type, with no trial period applied.
     */
    public void purchasePackage(Activity activity, Package packageToPurchase, final MakePurchaseListener listener) {
        if (!purchasesAllowed) {
            final PurchasesError error = new PurchasesError(PurchasesErrorCode.StoreProblemError, "Billing is not available");
            mainHandler.post(new Runnable() {
                public void run() {
                    listener.onError(error, false);
                }
            });
            return;
        }
        Calendar calendar = Calendar.getInstance();
        purchaseDate = calendar.getTime();
        calendar.add(packageToPurchase.getPackageType() == PackageType.ANNUAL ? Calendar.YEAR : Calendar.MONTH, 1);
        expirationDate = calendar.getTime();
        subscribedSku = packageToPurchase.getProduct().getSku();
        try {
            final Purchase purchase = new Purchase(new JSONObject().put("productId", subscribedSku)
                    .put("purchaseTime", purchaseDate.getTime()).put("purchaseState", 1)
                    .put("purchaseToken", "token-" + purchaseDate.getTime()).toString(), "");
            final PurchaserInfo purchaserInfo = purchaserInfo();
            mainHandler.post(new Runnable() {
                public void run() {
                    listener.onCompleted(purchase, purchaserInfo);
                }
            });
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private PurchaserInfo purchaserInfo() {
        Map<String, EntitlementInfo> entitlements = new HashMap<>();
        Map<String, Date> expirationDates = new HashMap<>();
        Map<String, Date> purchaseDates = new HashMap<>();
        if (subscribedSku != null) {
            // These are fixed values, unlike RevenueCat's real answer: the period type is always
            // NORMAL and renewal is always on, even for a package with a free trial.
            entitlements.put(ENTITLEMENT, new EntitlementInfo(ENTITLEMENT, expirationDate.after(new Date()), true,
                    PeriodType.NORMAL, purchaseDate, purchaseDate, expirationDate, Store.PLAY_STORE, subscribedSku,
                    true, null, null));
            expirationDates.put(subscribedSku, expirationDate);
            purchaseDates.put(subscribedSku, purchaseDate);
        }
        try {
            return new PurchaserInfo(new EntitlementInfos(entitlements), Collections.<String>emptySet(), expirationDates,
                    purchaseDates, new Date(), new JSONObject().put("subscriber", new JSONObject()), 3, new Date(),
                    "stand-in-user", null, purchaseDate);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Offerings readOfferings() throws JSONException {
        InputStream input = Purchases.class.getClassLoader().getResourceAsStream("revenuecat-offerings.json");
        String text = new Scanner(input, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        JSONObject json = new JSONObject(text);
        String identifier = json.getString("identifier");
        List<Package> packages = new ArrayList<>();
        JSONArray items = json.getJSONArray("packages");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            packages.add(new Package(item.getString("identifier"), PackageType.valueOf(item.getString("packageType")),
                    new SkuDetails(item.getJSONObject("product").toString()), identifier));
        }
        Offering current = new Offering(identifier, json.getString("description"), packages);
        return new Offerings(current, Collections.singletonMap(identifier, current));
    }
}
