// Stands in for the in-app billing helper's Purchase (app.billing.play.iab.util): one bought item.
package app.billing.play.iab.util;

public final class Purchase {

    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
