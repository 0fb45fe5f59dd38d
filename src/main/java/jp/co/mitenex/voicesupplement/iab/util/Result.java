package jp.co.mitenex.voicesupplement.iab.util;

/**
 * A store's answer: its response code and a message. The stores answer 0 for success and their
 * codes are passed on as they are; the negative codes are the helpers' own.
 */
public class Result implements IResult {


	public static final int OK = 0;

	public static final int USER_CANCELED = 1;

	public static final int BILLING_UNAVAILABLE = 3;

	/**
	 * The helper is not set up, or was disposed.
	 */
	public static final int NOT_SET_UP = -1;

	/**
	 * The store's answer could not be read.
	 */
	public static final int BAD_RESPONSE = -2;

	int mResponse;

	String mMessage;


	public Result(final int response, final String message) {
		mResponse = response;
		mMessage = message;
	}

	public String getMessage() {
		return mMessage;
	}

	public int getResponse() {
		return mResponse;
	}

	/**
	 * Any nonzero code is a failure, including the helpers' negative codes as well as the store's
	 * own codes.
	 */
	public boolean isFailure() {
		return !isSuccess();
	}

	public boolean isSuccess() {
		return mResponse == OK;
	}

	@Override
	public String toString() {
		// A null message prints as "null", because string concatenation turns null into that text.
		return "Result: " + mMessage + " (response: " + mResponse + ")";
	}
}
