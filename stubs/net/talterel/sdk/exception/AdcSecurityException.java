/*
 * Stand-in for the talterel ad SDK (net.talterel.sdk): thrown by AdcController.initialize when the
 * app cannot use the SDK (it does not request the INTERNET permission).
 */
package net.talterel.sdk.exception;

public class AdcSecurityException extends Exception {

	private static final long serialVersionUID = 1L;

	public AdcSecurityException(String message) {
		super(message);
	}
}
