/*
 * Stand-in for the talterel ad SDK (net.talterel.sdk): one ad of the ad list, built from one entry
 * of the list's "ads" array. Its URLs are resolved against the list URL.
 */
package net.talterel.sdk.data;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AdcAdData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String articleId;
	private final String appId;
	/** The advertised app's package name, which is also its id in the market. */
	private final String marketId;
	private final String title;
	private final String description;
	private final int price;
	/** The price before the last change, or -1 when it never changed. */
	private final int oldPrice;
	private final String imageIcon;
	private final String linkUrl;
	private boolean installed;
	private boolean impSend;

	public AdcAdData(JSONObject ad, URL listUrl) throws JSONException, MalformedURLException {
		articleId = ad.getString("article_id");
		appId = ad.getString("app_id");
		marketId = ad.getString("market_id");
		title = ad.getString("title");
		description = ad.getString("description");
		price = ad.getInt("price");
		oldPrice = ad.optInt("old_price", -1);
		imageIcon = new URL(listUrl, ad.getString("icon_url")).toString();
		linkUrl = new URL(listUrl, ad.getString("link_url")).toString();
	}

	public String getArticleId() {
		return articleId;
	}

	public String getAppId() {
		return appId;
	}

	public String getMarketId() {
		return marketId;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public int getPrice() {
		return price;
	}

	public int getOldPrice() {
		return oldPrice;
	}

	public String getImageIcon() {
		return imageIcon;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public boolean isInstalled() {
		return installed;
	}

	public void setInstalled(boolean installed) {
		this.installed = installed;
	}

	/** True once AdcController.sendImpression has recorded this ad's impression. */
	public boolean isImpSend() {
		return impSend;
	}

	public void setImpSend(boolean impSend) {
		this.impSend = impSend;
	}

	@Override
	public String toString() {
		return articleId + ":" + title;
	}
}
