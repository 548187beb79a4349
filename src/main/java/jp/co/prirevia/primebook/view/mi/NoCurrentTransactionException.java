/*
 * Unchecked exception signalling that there is no current transaction, with constructors passing
 * the message and cause on to RuntimeException.
 */
package jp.co.prirevia.primebook.view.mi;

/**
 * 現在のトランザクションがない状態で投げ出される例外
 */
public
class NoCurrentTransactionException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
	public NoCurrentTransactionException(){}
	public NoCurrentTransactionException(String detailMessage){super(detailMessage);}
	public NoCurrentTransactionException(Exception cause){super(cause);}
	public NoCurrentTransactionException(String detailMessage, Exception cause) {super(detailMessage, cause);}
}
