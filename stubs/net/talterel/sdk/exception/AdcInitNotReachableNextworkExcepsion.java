/*
 * Stand-in for the talterel ad SDK (net.talterel.sdk): thrown by AdcController.setActivity when the
 * device has no connected network.
 */
package net.talterel.sdk.exception;

public class AdcInitNotReachableNextworkExcepsion extends Exception {

	private static final long serialVersionUID = 1L;

	public AdcInitNotReachableNextworkExcepsion(String message) {
		super(message);
	}
}
