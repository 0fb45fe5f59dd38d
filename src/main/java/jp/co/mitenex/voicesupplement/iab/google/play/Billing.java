/*
 * Holds the store's public key as one shared constant.
 */
package jp.co.mitenex.voicesupplement.iab.google.play;

public class Billing {


	public static final String BILLING_PUBLIC_KEY =
			"YOUR_BILLING_PUBLIC_KEY";


}
