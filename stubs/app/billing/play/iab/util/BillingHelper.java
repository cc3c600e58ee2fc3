// Stands in for the in-app billing helper (app.billing.play.iab.util), which needs Google Play: setup
// answers success, the inventory holds no purchase (unless a test's own call to ownForTest puts one in)
// and a purchase flow answers not paid. Every call answers at once.
package app.billing.play.iab.util;

public class BillingHelper {

    public interface SetupListener {
        void onSetupFinished(PurchaseResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(PurchaseResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(PurchaseResult result, Purchase purchase);
    }

    private static String ownedForTest;

    private boolean setupDone;

    /**
     * For tests only (the app never calls it): every later inventory query holds a purchase of sku;
     * null empties it again.
     */
    public static void ownForTest(String sku) {
        ownedForTest = sku;
    }

    public void startSetup(SetupListener listener) {
        setupDone = true;
        listener.onSetupFinished(new PurchaseResult(0, "Setup successful"));
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    // Nothing runs in the background here
    public boolean isAsyncInProgress() {
        return false;
    }

    // Nothing here is ever disposed
    public boolean isDisposed() {
        return false;
    }

    public void queryInventoryAsync(QueryInventoryListener listener) {
        listener.onQueryInventoryFinished(new PurchaseResult(0, "Inventory query successful"), new Inventory(ownedForTest));
    }

    // 3: billing is not available, so nothing is bought
    public void launchPurchaseFlow(String sku, PurchaseListener listener) {
        listener.onPurchaseFinished(new PurchaseResult(3, "Billing unavailable, " + sku + " not bought"), null);
    }
}
