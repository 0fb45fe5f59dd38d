/*
 * Outcome of a billing call: a response code, a message and a success flag.
 */
package jp.co.mitenex.voicesupplement.iab.util;

public interface IResult {


	public String getMessage();

	public int getResponse();

	public boolean isFailure();

	public boolean isSuccess();

	@Override
	public String toString();
}
