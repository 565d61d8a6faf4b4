// Stand-in for the OpenIAB library's Inventory (no registry serves that library).
// A plain value built by the billing stand-in: the SKU details the store offers and the purchases
// it owns (none, unless a test hook made one; see OpenIabHelper).
package org.onepf.oms.appstore.googleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Inventory {
    private final Map<String, SkuDetails> skuDetails;
    private final List<Purchase> purchases;

    public Inventory(Map<String, SkuDetails> skuDetails, List<Purchase> purchases) {
        this.skuDetails = Collections.unmodifiableMap(new LinkedHashMap<String, SkuDetails>(skuDetails));
        this.purchases = Collections.unmodifiableList(new ArrayList<Purchase>(purchases));
    }

    public List<Purchase> getAllPurchases() {
        return purchases;
    }

    /** The SKUs the store has details for. */
    public Set<String> getAvailableSkus() {
        return Collections.unmodifiableSet(new LinkedHashSet<String>(skuDetails.keySet()));
    }

    /** Null for a SKU the store does not offer. */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}
