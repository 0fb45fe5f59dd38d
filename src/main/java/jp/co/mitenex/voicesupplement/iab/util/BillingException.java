/*
 * Base of all billing errors; each subclass carries an IResult describing the failure.
 */
package jp.co.mitenex.voicesupplement.iab.util;

public abstract class BillingException extends Exception {


	public BillingException() {
		super();
	}

	public BillingException(final String message) {
		super(message);
	}

	public BillingException(final Throwable cause) {
		super(cause);
	}

	public BillingException(final String message, final Throwable cause) {
		super(message, cause);
	}


	/**
	 * queryInventoryAsync passes this result to the listener in place of an inventory.
	 */
	public abstract IResult getResult();

}
