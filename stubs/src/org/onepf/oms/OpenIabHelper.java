// Stand-in for the OpenIAB library's OpenIabHelper (no registry serves that library).
//
// What it really does here: it is a billing client for a store that
//  - sets up successfully: startSetup reports success on the looper of the calling thread
//    (the UI thread when called from an activity), never synchronously;
//  - offers every SKU it is asked about, each with SkuDetails priced "$0.99";
//  - owns nothing: inventories list no purchases;
//  - ends every purchase flow unpaid: launchPurchaseFlow / launchSubscriptionPurchaseFlow open no
//    store screen; the flow is answered on the caller's looper with "User canceled." (response 1)
//    and a null Purchase, or at once with "Billing unavailable." (response 3) when setup has not
//    finished or the helper was disposed. handleActivityResult answers a flow that is still
//    pending for that request code (synchronously, same outcome) and returns true only then.
// Options are accepted and ignored; nothing is verified, nothing leaves the process.
//
// Test hook (the only way to end a flow paid): the package-private static field purchaseOutcome.
// It is null by default, and null means unpaid. Nothing in the app can reach it, because no app
// code lives in package org.onepf.oms; a test placed in that package (src/test/java/org/onepf/oms/)
// may assign it. When set, each purchase flow asks it for the Purchase to hand over; a non-null
// Purchase ends the flow with success (response 0), the store then owns it (inventories list it)
// until it is consumed. Tests should set it back to null afterwards.
//
// Use from one thread (the UI thread), as the app does.
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.onepf.oms.appstore.googleUtils.IabException;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

public class OpenIabHelper {
    private static final String TAG = "OpenIabHelper";
    private static final String PRICE = "$0.99";
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ERROR = 6;

    /** Test hook: decides how a purchase flow ends. See the file header. */
    interface PurchaseOutcome {
        /** The purchase the store hands over for this flow, or null to end it unpaid. */
        Purchase purchase(String itemType, String sku);
    }

    /** Test hook, null (unpaid) by default; only tests in this package assign it. */
    static volatile PurchaseOutcome purchaseOutcome = null;

    public static class Options {
        public int verifyMode;
        public boolean checkInventory;
    }

    private boolean setupDone = false;
    private boolean disposed = false;
    private final List<Purchase> owned = new ArrayList<Purchase>();
    private PendingFlow pending = null;

    public OpenIabHelper(Context context, Options options) {
    }

    public void startSetup(final IabHelper.OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                setupDone = true;
                Log.d(TAG, "setup finished");
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(OK, "Setup successful."));
                }
            }
        });
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public void dispose() {
        Log.d(TAG, "dispose");
        disposed = true;
        setupDone = false;
        pending = null;
        owned.clear();
    }

    public void queryInventoryAsync(IabHelper.QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> inappSkus,
                                    final List<String> subsSkus,
                                    final IabHelper.QueryInventoryFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (disposed || listener == null) {
                    return;
                }
                if (!setupDone) {
                    listener.onQueryInventoryFinished(new IabResult(ERROR, "IAB helper is not set up."), null);
                    return;
                }
                Map<String, SkuDetails> details = new LinkedHashMap<String, SkuDetails>();
                if (querySkuDetails) {
                    addDetails(details, inappSkus);
                    addDetails(details, subsSkus);
                }
                Log.d(TAG, "inventory: offers " + details.keySet() + ", owns " + owned.size());
                listener.onQueryInventoryFinished(new IabResult(OK, "Inventory refresh successful."),
                        new Inventory(details, owned));
            }
        });
    }

    public void consume(Purchase purchase) throws IabException {
        if (!setupDone) {
            throw new IabException("IAB helper is not set up.");
        }
        if (purchase == null || !owned.remove(purchase)) {
            throw new IabException("Item not owned: " + (purchase == null ? null : purchase.getSku()));
        }
        Log.d(TAG, "consumed " + purchase.getSku());
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   IabHelper.OnIabPurchaseFinishedListener listener) {
        launchFlow("inapp", sku, requestCode, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
                                               IabHelper.OnIabPurchaseFinishedListener listener) {
        launchFlow("subs", sku, requestCode, listener);
    }

    /** True only for a request code of a flow this helper started and has not answered yet. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        PendingFlow flow = pending;
        if (flow == null || flow.requestCode != requestCode) {
            return false;
        }
        finishFlow(flow);
        return true;
    }

    private void launchFlow(String itemType, String sku, int requestCode,
                            final IabHelper.OnIabPurchaseFinishedListener listener) {
        Log.d(TAG, "purchase flow " + itemType + " " + sku + " (request " + requestCode + ")");
        if (!setupDone || disposed || pending != null) {
            final IabResult result = pending != null
                    ? new IabResult(ERROR, "Another purchase flow is in progress.")
                    : new IabResult(BILLING_UNAVAILABLE, "Billing unavailable.");
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onIabPurchaseFinished(result, null);
                    }
                }
            });
            return;
        }
        final PendingFlow flow = new PendingFlow(itemType, sku, requestCode, listener);
        pending = flow;
        post(new Runnable() {
            @Override
            public void run() {
                finishFlow(flow);
            }
        });
    }

    private void finishFlow(PendingFlow flow) {
        if (pending != flow) {
            return;
        }
        pending = null;
        PurchaseOutcome outcome = purchaseOutcome;
        Purchase purchase = outcome == null ? null : outcome.purchase(flow.itemType, flow.sku);
        IabResult result;
        if (purchase == null) {
            result = new IabResult(USER_CANCELED, "User canceled.");
        } else {
            owned.add(purchase);
            result = new IabResult(OK, "Success");
        }
        Log.d(TAG, "purchase flow " + flow.sku + " finished: " + result);
        if (flow.listener != null) {
            flow.listener.onIabPurchaseFinished(result, purchase);
        }
    }

    private static void addDetails(Map<String, SkuDetails> details, List<String> skus) {
        if (skus != null) {
            for (String sku : skus) {
                details.put(sku, new SkuDetails(sku, PRICE));
            }
        }
    }

    private static void post(Runnable r) {
        Looper looper = Looper.myLooper();
        new Handler(looper != null ? looper : Looper.getMainLooper()).post(r);
    }

    private static class PendingFlow {
        final String itemType;
        final String sku;
        final int requestCode;
        final IabHelper.OnIabPurchaseFinishedListener listener;

        PendingFlow(String itemType, String sku, int requestCode,
                    IabHelper.OnIabPurchaseFinishedListener listener) {
            this.itemType = itemType;
            this.sku = sku;
            this.requestCode = requestCode;
            this.listener = listener;
        }
    }
}
