// Stands in for the in-app billing helper's result (app.billing.play.iab.util): a response code, 0 for
// success, and its message.
package app.billing.play.iab.util;

public final class PurchaseResult {

    private final int response;
    private final String message;

    PurchaseResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return message + " (response " + response + ")";
    }
}
