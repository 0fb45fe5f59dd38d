package jp.co.mitenex.voicesupplement.iab.util;

/**
 * A failed store call, carrying the store's (or the helper's) result.
 */
public class IabException extends BillingException {


	IResult mResult;


	public IabException(final IResult result) {
		// The message comes from the result; getResult returns the whole result.
		super(result.getMessage());
		mResult = result;
	}

	public IabException(final IResult result, final Throwable cause) {
		super(result.getMessage(), cause);
		mResult = result;
	}

	@Override
	public IResult getResult() {
		return mResult;
	}

}
