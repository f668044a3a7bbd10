package app.galaxy.billing;

import android.content.Context;

import com.android.vending.billing.StoreBilling;

import app.storage.Logger;
import app.storage.PrefStore;

/**
 * Asks the store what this user bought, keeps that in the settings (premium, premium
 * subscription, the order id as userId) and tells the listener. Full access needs premium or a
 * purchase or trial that the store confirms.
 */
public class BillingManager {
    static final String PREMIUM = "premium";
    static final String PREMIUM_SUB = "premium_sub";

    public interface BillingListener {
        Context getContext();

        void onReady();
    }

    private StoreBilling store;

    private BillingManager(BillingListener listener) {
        final Context context = listener.getContext();
        store = StoreBilling.connect(context);
        boolean premium = false;
        boolean premiumSub = false;
        String userId = "";
        for (StoreBilling.Purchase purchase : store.queryPurchases()) {
            if (PREMIUM.equals(purchase.product)) {
                premium = true;
                userId = purchase.orderId;
            } else if (PREMIUM_SUB.equals(purchase.product)) {
                premiumSub = true;
                userId = purchase.orderId;
            }
        }
        Logger.debug("BillingManager: premium " + premium + ", premium subscription " + premiumSub);
        final PrefStore prefs = PrefStore.getInstance(context);
        prefs.putBoolean("premium", premium);
        prefs.putBoolean("premiumSub", premiumSub);
        prefs.putString("userId", userId);
        listener.onReady();
    }

    /**
     * Connects to the store, stores what it reports, then calls the listener's onReady.
     */
    public static BillingManager getInstance(BillingListener listener) {
        return new BillingManager(listener);
    }

    public void dispose() {
        store = null;
    }

    public static boolean isPremium(Context context) {
        final PrefStore prefs = PrefStore.getInstance(context);
        return prefs.getBoolean("premium") || prefs.getBoolean("premiumSub");
    }

    public static boolean isPremiumSub(Context context) {
        return PrefStore.getInstance(context).getBoolean("premiumSub");
    }

    /**
     * data is the purchase data that the watch sent after "dump:", or null, which asks for a
     * trial. Only the store can confirm either.
     */
    public static boolean isTrialValid(Context context, String data) {
        return StoreBilling.connect(context).isValid(data);
    }
}
