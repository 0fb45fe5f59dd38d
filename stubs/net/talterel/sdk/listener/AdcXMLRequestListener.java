/*
 * Stand-in for the talterel ad SDK (net.talterel.sdk): told on the UI thread how an ad list request
 * ended.
 */
package net.talterel.sdk.listener;

public interface AdcXMLRequestListener {

	/** The next page of the ad list was added to AdcController.getAdDataList(). */
	void onAdcXMLRequestSucceful();

	/** The ad list server did not answer in time. */
	void onAdcXMLRequestTimeout(Exception e);

	/** The ad list could not be read (no URL set, HTTP error, malformed list). */
	void onAdcXMLRequestError(Exception e);
}
