// Stand-in for the OpenIAB library's IabHelper (no registry serves that library).
// Here it only holds the three callback interfaces the app implements; the billing stand-in
// itself is org.onepf.oms.OpenIabHelper.
package org.onepf.oms.appstore.googleUtils;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }
}
