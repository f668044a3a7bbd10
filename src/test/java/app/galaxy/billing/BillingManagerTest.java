/*
 * Runs BillingManager under Robolectric against StoreBilling, whose recorded purchases stand for
 * what the store reports and are cleared after each test. The listener gives the application
 * context and counts onReady calls, and each test that builds a manager expects exactly one call
 * by the time getInstance returns. The checks cover three cases: nothing counts as paid without a
 * record, a subscription record makes both premium checks true and stores its order id under
 * "userId", and isTrialValid depends only on the records.
 */
package app.galaxy.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.vending.billing.StoreBilling;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.storage.PrefStore;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private int ready;

    private final BillingManager.BillingListener listener = new BillingManager.BillingListener() {
        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public void onReady() {
            ready++;
        }
    };

    @After
    public void forgetPurchases() {
        StoreBilling.clearPurchases();
    }

    @Test
    public void unpaidByDefault() {
        BillingManager.getInstance(listener).dispose();
        assertEquals(1, ready);
        assertFalse(BillingManager.isPremium(context));
        assertFalse(BillingManager.isPremiumSub(context));
        assertFalse(BillingManager.isTrialValid(context, null));
        assertFalse(BillingManager.isTrialValid(context, "anything"));
    }

    @Test
    public void whatTheStoreReportsIsStoredBeforeOnReady() {
        StoreBilling.recordPurchase("premium_sub", "GPA.12.SUB", "token");
        BillingManager.getInstance(listener);
        assertEquals(1, ready);
        assertTrue(BillingManager.isPremiumSub(context));
        assertTrue(BillingManager.isPremium(context));
        assertEquals("GPA.12.SUB", PrefStore.getInstance(context).getString("userId"));
    }

    @Test
    public void onlyTheStoreConfirmsAPurchaseOrATrial() {
        StoreBilling.recordPurchase("premium", "GPA.1", "watch-data");
        // A "premium" record confirms only the exact third value it was recorded with; a null
        // argument needs a StoreBilling.TRIAL record instead.
        assertTrue(BillingManager.isTrialValid(context, "watch-data"));
        assertFalse(BillingManager.isTrialValid(context, "other"));
        assertFalse(BillingManager.isTrialValid(context, null));
        StoreBilling.recordPurchase(StoreBilling.TRIAL, "GPA.2", "trial-data");
        assertTrue(BillingManager.isTrialValid(context, null));
    }
}
