package jp.co.prirevia.primebook.activities.store.billing;

/**
 * Exception for invalid purchase.
 */
public class InvalidPurchaseException extends Exception {
    /**
     * @param msg the message
     */
    public InvalidPurchaseException(final String msg) {
        // Thrown when the verification server answers 401 or any status other than 200 or 302.
        super(msg);
    }
}
