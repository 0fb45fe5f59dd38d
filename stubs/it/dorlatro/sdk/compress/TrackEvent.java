/*
 * Stand-in for the dorlatro tracking SDK (it.dorlatro.sdk.compress): TrackEvent, one event and the
 * request parameters it is sent with.
 */
package it.dorlatro.sdk.compress;

import java.util.SortedMap;
import java.util.TreeMap;

public final class TrackEvent {

	final SortedMap<String, String> params = new TreeMap<String, String>();

	TrackEvent(String name, String value) {
		params.put(name, value);
	}

	/** A payment: item name, price, currency and count. */
	public TrackEvent(String itemName, int itemPrice, String itemCurrency, int itemCount) {
		params.put("event_name", "payment");
		params.put("item_name", itemName);
		params.put("item_price", String.valueOf(itemPrice));
		params.put("item_currency", itemCurrency);
		params.put("item_count", String.valueOf(itemCount));
	}
}
