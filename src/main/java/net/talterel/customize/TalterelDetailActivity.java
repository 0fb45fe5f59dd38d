/*
 * Shows one ad chosen on the list screen. It reads the AdcAdData serialized into the launching
 * intent and fills the detail layout with the ad's icon, bold title, description and price. The
 * install button hands the ad's link to AdcController.onClick, and the close button finishes the
 * activity. With no ad in the intent, the activity finishes before any view is filled.
 */
package net.talterel.customize;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.MessageFormat;

import jp.co.mitenex.android.voicesupplement.R;
import jp.co.mitenex.voicesupplement.common.Common;

import net.talterel.sdk.AdcController;
import net.talterel.sdk.data.AdcAdData;

/**
 * NativeAPI適用時に呼び出す広告情報詳細画面のアクティビティ<br>
 * 一覧画面で選ばれた広告のアイコン、タイトル、概要、価格を表示する
 * */
public final class TalterelDetailActivity extends Activity {

	/** 広告情報を受け取るインテントのキー（一覧画面と同じく全角アンダースコアを含む） */
	private static final String	INTENT_PARAM_ADC_DETAIL	= "INTENT_PARAM＿ADC_DETAIL";

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before the content view is set, or the window feature cannot be applied.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.talterel_view_detail);

		// The cast assumes the sender stored an AdcAdData under this key; an extra missing under
		// this exact key reads as null.
		final AdcAdData item = (AdcAdData) getIntent().getSerializableExtra(INTENT_PARAM_ADC_DETAIL);
		// 広告情報がなければ表示しない
		if (item == null) {
			// The return keeps the code below from reading a null item; finish() alone would not
			// stop this method.
			finish();
			return;
		}
		Common.DLog("TalterelCustomizeDemo", "TalterelDetailActivity show:" + item);

		// アイコン画像をセット
		AdcController.setAppIcon((ImageView) findViewById(R.id.talterel_detail_view_appIcon), item.getImageIcon());

		// アプリタイトルを設定
		TextView appName = (TextView) findViewById(R.id.talterel_detail_view_appName);
		appName.setTypeface(Typeface.DEFAULT_BOLD);
		appName.setText(item.getTitle());

		// 概要を設定
		((TextView) findViewById(R.id.talterel_detail_view_descriptionEditText)).setText(item.getDescription());

		// 価格情報があるならば表示、無料ならば無料表示（一覧画面と同じ書式）
		TextView price = (TextView) findViewById(R.id.talterel_detail_view_price);
		// A price of 0 selects the free text; any other value, negative included, goes through the
		// price template.
		if (item.getPrice() == 0) {
			price.setText(getResources().getString(R.string.talterel_list_view_price_text_view_free));
		} else {
			MessageFormat message = new MessageFormat(getResources().getString(R.string.talterel_list_view_price_text_view));
			// The price is passed as a String, so MessageFormat inserts its digits as they are;
			// 1200 stays "1200" instead of being grouped as "1,200", as an Integer argument would
			// be.
			price.setText(message.format(new String[] { Integer.valueOf(item.getPrice()).toString() }));
		}

		// インストールボタンがクリックされた場合は広告のリンク先を開く
		((Button) findViewById(R.id.talterel_detail_view_install_button)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The item is final, so this listener and the close one capture the same ad that
				// the screen shows.
				AdcController.onClick(item.getLinkUrl());
			}
		});

		// 閉じるボタンで一覧画面へ戻る
		((Button) findViewById(R.id.talterel_detail_view_close_button)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishing shows whatever activity lies beneath this one on the back stack.
				finish();
			}
		});
	}
}
