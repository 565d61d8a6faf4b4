// Stand-in for the OpenIAB library's Purchase (no registry serves that library).
// A plain value. The billing stand-in never makes one by itself (its store owns nothing and every
// purchase flow ends unpaid); only a test hook (see OpenIabHelper) can hand one over.
package org.onepf.oms.appstore.googleUtils;

public class Purchase {
    private final String itemType;
    private final String sku;
    private final String originalJson;
    private final String signature;

    public Purchase(String itemType, String sku, String originalJson, String signature) {
        this.itemType = itemType;
        this.sku = sku;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    /** "inapp" or "subs". */
    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
