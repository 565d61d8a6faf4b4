// Stand-in for the OpenIAB library's SkuDetails (no registry serves that library).
// A plain value: the SKU and the price string the billing stand-in's store shows for it.
package org.onepf.oms.appstore.googleUtils;

public class SkuDetails {
    private final String sku;
    private final String price;

    public SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + sku + " " + price;
    }
}
