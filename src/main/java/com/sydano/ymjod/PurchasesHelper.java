/*
 * Reads the subscription state from the Purchases SDK, copies it into the "subscription"
 * preference file and announces changes through local broadcasts. Checking, purchasing and
 * restoring all end in recordStatus, which may make a second asynchronous call for the offerings
 * before save writes the preferences and sends "OefeningenDataUpdated" followed by the caller's
 * intent. The getters read only stored values, so they show the last recorded state until that
 * chain finishes. The constructor configures Purchases once per process, which getSharedInstance
 * needs.
 */
package com.sydano.ymjod;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.Purchase;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.MakePurchaseListener;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener;
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener;

import java.text.DateFormat;
import java.util.Locale;
import java.util.Map;

/**
 * Koppelt de app aan Purchases (RevenueCat): het abonnement kopen, herstellen en de status ervan
 * op het toestel bewaren.
 */
public class PurchasesHelper {

    static final String PREFS = "subscription";
    static final String ACTIVE = "active";
    static final String RENEWAL_CYCLE = "renewalCycle";
    static final String EXPIRATION_DATE = "expirationDate";

    // The app's own RevenueCat key is not part of this project
    private static final String API_KEY = "revenuecat-api-key";
    /**
     * Static so that configure runs once per process even when several activities build a helper.
     */
    private static boolean configured;

    private final Activity mActivity;
    private final SharedPreferences mPrefs;

    public PurchasesHelper(Activity activity) {
        mActivity = activity;
        mPrefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!configured) {
            Purchases.configure(activity, API_KEY);
            configured = true;
        }
    }

    public void checkSubscriptionStatus() {
        Purchases.getSharedInstance().getPurchaserInfo(new ReceivePurchaserInfoListener() {
            @Override
            public void onReceived(@NonNull PurchaserInfo purchaserInfo) {
                recordStatus(purchaserInfo, null);
            }

            @Override
            public void onError(@NonNull PurchasesError error) {
                // Only logged: nothing is stored or sent, so the last recorded state stays.
                Log.d(MainActivity.TAG, "Abonnement controleren mislukt: " + error.getMessage());
            }
        });
    }

    public boolean isSubscriptionActive() {
        return mPrefs.getBoolean(ACTIVE, false);
    }

    public String getRenewalCycle() {
        return mPrefs.getString(RENEWAL_CYCLE, "");
    }

    public String getLatestSubscriptionExpirationDate() {
        return mPrefs.getString(EXPIRATION_DATE, "");
    }

    public void purchasePackage(Package aPackage) {
        Purchases.getSharedInstance().purchasePackage(mActivity, aPackage, new MakePurchaseListener() {
            @Override
            public void onCompleted(@NonNull Purchase purchase, @NonNull PurchaserInfo purchaserInfo) {
                recordStatus(purchaserInfo, new Intent("purchasesFinished").putExtra("purchasesSuccesful", true));
            }

            @Override
            public void onError(@NonNull PurchasesError error, boolean userCancelled) {
                // A failed or cancelled purchase stores nothing and sends only the result intent,
                // with the SDK's message under "error".
                send(new Intent("purchasesFinished").putExtra("purchasesSuccesful", false).putExtra("error", error.getMessage()));
            }
        });
    }

    public void restorePurchases() {
        Purchases.getSharedInstance().restorePurchases(new ReceivePurchaserInfoListener() {
            @Override
            public void onReceived(@NonNull PurchaserInfo purchaserInfo) {
                recordStatus(purchaserInfo, new Intent("purchasesRestored").putExtra("purchasesRestored", true));
            }

            @Override
            public void onError(@NonNull PurchasesError error) {
                send(new Intent("purchasesRestored").putExtra("purchasesRestored", false));
            }
        });
    }

    /**
     * Stores whether the subscription is active, its renewal cycle (the period of the current
     * offering's package with the entitlement's product) and its expiration date, then reloads
     * the list and sends the given intent.
     */
    private void recordStatus(PurchaserInfo purchaserInfo, final Intent then) {
        Map<String, EntitlementInfo> active = purchaserInfo.getEntitlements().getActive();
        if (active.isEmpty()) {
            // With no active entitlement the state is stored as inactive with empty cycle and
            // date, without asking for offerings.
            save(false, "", "", then);
            return;
        }
        // Only the first active entitlement in the map's iteration order is used.
        final EntitlementInfo entitlement = active.values().iterator().next();
        // Formatted in the Dutch long date style; a null expiration date is stored as an empty
        // string.
        final String expirationDate = entitlement.getExpirationDate() == null ? ""
                : DateFormat.getDateInstance(DateFormat.LONG, new Locale("nl")).format(entitlement.getExpirationDate());

        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsListener() {
            @Override
            public void onReceived(@NonNull Offerings offerings) {
                Offering current = offerings.getCurrent();
                // Yearly only when the current offering has an annual package whose product SKU
                // equals the entitlement's product; every other case, a missing current offering
                // included, is recorded as monthly.
                boolean yearly = current != null && current.getAnnual() != null
                        && current.getAnnual().getProduct().getSku().equals(entitlement.getProductIdentifier());
                save(true, mActivity.getString(yearly ? R.string.yearly : R.string.monthly), expirationDate, then);
            }

            @Override
            public void onError(@NonNull PurchasesError error) {
                // When offerings cannot be read the subscription is still recorded as active, with
                // an empty cycle.
                save(true, "", expirationDate, then);
            }
        });
    }

    private void save(boolean active, String renewalCycle, String expirationDate, Intent then) {
        // commit() finishes before the broadcasts, so a receiver that rereads ACTIVE, as
        // localOefeningen does, sees the new state.
        mPrefs.edit().putBoolean(ACTIVE, active).putString(RENEWAL_CYCLE, renewalCycle)
                .putString(EXPIRATION_DATE, expirationDate).commit();
        // The list update is queued before the caller's result intent, so receivers get it first.
        send(new Intent("OefeningenDataUpdated"));
        if (then != null) send(then);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
    }
}
