/*
 * Stand-in for the app store's billing service, which needs the store app and its server. It
 * answers unpaid: it holds no purchase until a test's own call records one.
 */
package com.android.vending.billing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StoreBilling {
    public static final String TRIAL = "trial";

    public static final class Purchase {
        public final String product;
        public final String orderId;
        public final String purchaseData;

        Purchase(String product, String orderId, String purchaseData) {
            this.product = product;
            this.orderId = orderId;
            this.purchaseData = purchaseData;
        }
    }

    private static final List<Purchase> purchases = new CopyOnWriteArrayList<>();

    /**
     * For tests only.
     */
    public static void recordPurchase(String product, String orderId, String purchaseData) {
        purchases.add(new Purchase(product, orderId, purchaseData));
    }

    /**
     * For tests only.
     */
    public static void clearPurchases() {
        purchases.clear();
    }

    public static StoreBilling connect(Context context) {
        return new StoreBilling();
    }

    public List<Purchase> queryPurchases() {
        return new ArrayList<>(purchases);
    }

    /**
     * Whether purchaseData belongs to a recorded purchase; null asks whether a trial is recorded.
     */
    public boolean isValid(String purchaseData) {
        for (Purchase purchase : purchases) {
            if (purchaseData == null ? TRIAL.equals(purchase.product) : purchaseData.equals(purchase.purchaseData)) {
                return true;
            }
        }
        return false;
    }
}
