// Stands in for the in-app billing helper's Inventory (app.billing.play.iab.util): the items the user owns.
package app.billing.play.iab.util;

public final class Inventory {

    // The one owned item, or null
    private final Purchase purchase;

    Inventory(String ownedSku) {
        purchase = ownedSku == null ? null : new Purchase(ownedSku);
    }

    // null when the user does not own sku
    public Purchase getPurchase(String sku) {
        return purchase != null && purchase.getSku().equals(sku) ? purchase : null;
    }
}
