// Stand-in for the in-app billing helper's exception, its message telling the failed result.
package jp.co.prirevia.primebook.activities.store.billing.util;

public class IabException extends Exception {
    public IabException(int response, String message) {
        super(new IabResult(response, message).toString());
    }
}
