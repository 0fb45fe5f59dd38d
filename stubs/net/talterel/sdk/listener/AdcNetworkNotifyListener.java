/*
 * Stand-in for the talterel ad SDK (net.talterel.sdk): told on the UI thread when the ad list server
 * cannot be reached.
 */
package net.talterel.sdk.listener;

public interface AdcNetworkNotifyListener {

	void onAdcRequestNotReachableStatusError();
}
