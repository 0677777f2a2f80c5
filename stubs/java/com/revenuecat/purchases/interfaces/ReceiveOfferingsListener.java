/* Stand-in for RevenueCat's listener of the same name (see stubs/java/com/revenuecat/purchases/Purchases.java). */
package com.revenuecat.purchases.interfaces;

import androidx.annotation.NonNull;

import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchasesError;

public interface ReceiveOfferingsListener {
    void onReceived(@NonNull Offerings offerings);

    void onError(@NonNull PurchasesError error);
}
