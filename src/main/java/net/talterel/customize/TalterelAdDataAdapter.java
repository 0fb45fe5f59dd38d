/*
 * Binds each AdcAdData from AdcController's ad list into a row of the talterel_view_list layout,
 * reusing rows through a TalterelViewHolder kept as the view's tag. A bound row shows the title,
 * the description, the price with an up or down arrow against the old price, the icon and an
 * install button. The button's click goes to the host activity's installed link or to
 * AdcController.onClick with the ad's link URL. An impression is sent while binding whenever
 * isImpSend() is false. notifyDataSetChanged also refreshes the host's footer text, so the adapter
 * must be built with a TalterelViewListActivity as its context.
 */
package net.talterel.customize;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.ArrayList;

import jp.co.mitenex.android.voicesupplement.R;
import jp.co.mitenex.voicesupplement.common.Common;

import net.talterel.sdk.AdcController;
import net.talterel.sdk.data.AdcAdData;

/**
 * NativeAPI適用時に呼び出す広告情報一覧画面のリストアダプター
 * */
public final class TalterelAdDataAdapter extends ArrayAdapter<AdcAdData> {

	/** メンバ変数広告情報一覧 */
	private ArrayList<AdcAdData>	items	= AdcController.getAdDataList();

	/** メンバレイアウトインフレ */
	private LayoutInflater			inflater;

	/** メンバアクティビティクラス */
	private TalterelViewListActivity	activity;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 * @param textViewResourceId
	 *            TextViewリソースID
	 * */
	public TalterelAdDataAdapter(Context context, int textViewResourceId) {
		// ArrayAdapter keeps the list it is given and takes getCount and getItem from it, so the
		// row count follows AdcController.getAdDataList().
		super(context, textViewResourceId, AdcController.getAdDataList());
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The context must be an TalterelViewListActivity, or this cast throws ClassCastException.
		this.activity = (TalterelViewListActivity) context;
	}

	/*
	 * (非 Javadoc)
	 * @see android.widget.BaseAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TalterelViewHolder holder;
		View view = convertView;

		if (view == null) {
			// Inflating with a null root means the row root's layout attributes are not resolved
			// against the list.
			view = inflater.inflate(R.layout.talterel_view_list, null);
			holder = new TalterelViewHolder();
			holder.appIcon = (ImageView) view.findViewById(R.id.talterel_list_view_appIcon);
			holder.appName = (TextView) view.findViewById(R.id.talterel_list_view_appName);
			// The bold face is set only when a row is created; recycled rows keep it.
			holder.appName.setTypeface(Typeface.DEFAULT_BOLD);
			holder.description = (TextView) view.findViewById(R.id.talterel_list_view_description);
			holder.price = (TextView) view.findViewById(R.id.talterel_list_view_price);
			holder.arrowUpIcon = (ImageView) view.findViewById(R.id.talterel_list_view_arrow_up);
			holder.arrowDownIcon = (ImageView) view.findViewById(R.id.talterel_list_view_arrow_down);
			holder.button = (Button) view.findViewById(R.id.talterel_list_view_install_button);
			// Storing the holder as the tag lets a recycled convertView skip every findViewById
			// call.
			view.setTag(holder);
		} else {
			// Every convertView must have come from this method, so that its tag is a
			// TalterelViewHolder.
			holder = (TalterelViewHolder) view.getTag();
		}

		Common.DLog("デバッグAdpter:" + items.size());
		// When the list holds exactly 8 entries, the first three are removed and the list is
		// redrawn before this row is bound; a row past the shortened list is left unbound.
		if (items != null && items.size() == 8) {
			// 先頭から3件を削除し、再表示する
			for (int i = 0; i < 3; i++) {
				// Removing index 0 three times drops the first three entries: 8 entries become 5,
				// and old entry 3 becomes entry 0.
				AdcAdData item_d = items.get(0);
				Common.DLog("TalterelCustomizeDemo", items.size() + ":AdcAdDataAdapter add(" + position + "):" + item_d.getTitle());
				items.remove(0);
			}
			// This calls the override below, so the footer text is refreshed as well.
			notifyDataSetChanged();
		}
		final AdcAdData item = position < items.size() ? items.get(position) : null;

		if (item != null) {
			// アプリタイトルを設定
			if (holder.appName != null) {
				holder.appName.setText(item.getTitle());
			}

			// 概要を設定
			if (holder.description != null) {
				holder.description.setText(item.getDescription());
			}

			// 価格情報があるならば表示、無料ならば無料表示
			if (holder.price != null) {
				String str;

				// A price of 0 shows the free text; otherwise the resource is a MessageFormat
				// pattern whose {0} receives the price as a plain string, so 1200 stays "1200"
				// rather than a locale-grouped number.
				if (item.getPrice() == 0) {
					str = getContext().getResources().getString(R.string.talterel_list_view_price_text_view_free);
					holder.price.setText(str);
				} else {
					str = getContext().getResources().getString(R.string.talterel_list_view_price_text_view);
					MessageFormat message = new MessageFormat(str);
					holder.price.setText(message.format(new String[] { Integer.valueOf(item.getPrice()).toString() }));
				}

				// 前値とパラメータ値に違いがあれば矢印表示
				if (item.getOldPrice() == -1 || item.getOldPrice() == item.getPrice()) {
					// An old price of -1, or one equal to the current price, shows no arrow; the
					// down arrow is INVISIBLE rather than GONE, so it still takes up its space.
					holder.arrowUpIcon.setVisibility(View.GONE);
					holder.arrowDownIcon.setVisibility(View.INVISIBLE);
				} else if (item.getOldPrice() > item.getPrice()) {
					holder.arrowUpIcon.setVisibility(View.GONE);
					// For example, old price 300 and current price 200 means the price fell, so
					// only the down arrow shows.
					holder.arrowDownIcon.setVisibility(View.VISIBLE);
				} else if (item.getOldPrice() < item.getPrice()) {
					// For example, old price 100 and current price 200 means the price rose, so
					// only the up arrow shows.
					holder.arrowUpIcon.setVisibility(View.VISIBLE);
					holder.arrowDownIcon.setVisibility(View.GONE);
				}
			} else {
				// With no price view in the row, both arrows are hidden.
				holder.arrowUpIcon.setVisibility(View.GONE);
				holder.arrowDownIcon.setVisibility(View.GONE);
			}

			// アイコン画像をセット
			AdcController.setAppIcon(holder.appIcon, item.getImageIcon());

			// インストールボタンがクリックされた場合の処理
			holder.button.setOnClickListener(new AdcOnClickListener(item));

			// Both branches set the text and the background, so a recycled row never keeps the
			// other state's button.
			if (item.isInstalled()) {
				String str;
				Drawable r;

				str = getContext().getResources().getString(R.string.talterel_list_view_installed_button);
				r = getContext().getResources().getDrawable(R.drawable.talterel_installed_button);
				holder.button.setBackgroundDrawable(r);
				holder.button.setText(str);
			} else {
				String str;
				Drawable r;

				str = getContext().getResources().getString(R.string.talterel_list_view_install_button);
				r = getContext().getResources().getDrawable(R.drawable.talterel_install_button);
				holder.button.setBackgroundDrawable(r);
				holder.button.setText(str);
			}
			if (!item.isImpSend()) {
				// This runs on every bind while the item's flag still reports the impression as
				// unsent.
				AdcController.sendImpression(item);
			}
		}

		return view;
	}

	/*
	 * (非 Javadoc)
	 * @see android.widget.BaseAdapter#notifyDataSetChanged()
	 */
	@Override
	public void notifyDataSetChanged() {
		// The base adapter notifies its observers before the host updates its footer.
		super.notifyDataSetChanged();
		this.activity.setFooterEndText();
		Common.DLog("TalterelCustomizeDemo", "TalterelCustomizeDemoAdDataAdapter notifyDataSetChanged");
	}

	/**
	 * アプリ全般に関する広告情報のクリックリスナークラス
	 */
	class AdcOnClickListener implements View.OnClickListener {

		/** メンバデータ広告情報 */
		private AdcAdData	data;

		/**
		 * コンストラクタ
		 * 
		 * @param data
		 *            広告情報
		 * */
		public AdcOnClickListener(AdcAdData data) {
			// The listener captures the item bound at that moment, and each rebind of the row
			// installs a new listener.
			this.data = data;
		}

		/*
		 * (非 Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View v) {
			// Installed apps go through the activity's installed-link URL; other apps open the
			// ad's own link URL.
			if (data.isInstalled()) {
				TalterelAdDataAdapter.this.activity.jumpInstalledLink(data);
			} else {
				AdcController.onClick(data.getLinkUrl());
			}
		}
	}
}
