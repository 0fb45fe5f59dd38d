/*
 * Shows the ad list in a ListActivity, with a header that reloads from the start and a footer that
 * loads the next page or shows an end message. onCreate leaves at once unless the SDK controller
 * exists. It then registers the activity, adds the header and footer, attaches a
 * TalterelAdDataAdapter and requests the first page when the ad list is empty. Item clicks open a
 * detail screen or the installed-app link. Request failures reported through the listener
 * callbacks show one shared alert, posted through a Handler. Pausing starts the conversion
 * watchdog and resuming stops it.
 */
package net.talterel.customize;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.ArrayList;

import jp.co.mitenex.android.voicesupplement.R;
import jp.co.mitenex.voicesupplement.common.Common;
import jp.co.mitenex.voicesupplement.common.Preference;
import jp.co.mitenex.voicesupplement.entity.Volumes;

import net.talterel.sdk.AdcController;
import net.talterel.sdk.AdcConversionSendWatchdog;
import net.talterel.sdk.data.AdcAdData;
import net.talterel.sdk.exception.AdcInitNotReachableNextworkExcepsion;
import net.talterel.sdk.listener.AdcNetworkNotifyListener;
import net.talterel.sdk.listener.AdcXMLRequestListener;
import net.talterel.sdk.util.AdcUtils;

/**
 * NativeAPIによる実装サンプル<br>
 * NativeAPI広告情報一覧画面を表示、進入する場合のアクティビティ
 * */
public final class TalterelViewListActivity extends ListActivity implements AdcXMLRequestListener, AdcNetworkNotifyListener {

	/** メンバアダプタークラス */
	private TalterelAdDataAdapter	adapter	= null;

	/** メンバAdcAdDataListリスト */
	private ArrayList<AdcAdData>	adData	= null;

	/** メンバアラート */
	private AlertDialog				alert;

	/** メンバメインスレッドハンドラ */
	private Handler					handler	= new Handler();

	/**
	 * コンストラクタ
	 * */
	public TalterelViewListActivity() {
		super();
		Common.DLog("TalterelCustomizeDemo", "create instance TalterelCustomizeDemoViewListActivity");
	}

	/**
	 * アラートダイアログを設定.
	 * */
	private void initAlertDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getResources().getText(R.string.talterel_list_view_error_dialog_title));
		// The empty listener means OK only dismisses the dialog; the network-failure path in
		// onCreate replaces this button with one that finishes the activity.
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		alert = dialog.create();
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.ListActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before any content view exists, and getListView below
		// creates the list content, so this call has to come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// SDKが初期化されていないときは表示しない
		if (!AdcController.isInstance()) {
			// Nothing else is set up on this path, so adapter and alert stay null.
			finish();
		} else {
			// The alert must exist before setActivity, because both the catch block and the
			// request-failure callbacks use it.
			initAlertDialog();

			try {
				// ActivityインスタンスをSDKに登録
				AdcController.setActivity(TalterelViewListActivity.this);
			} catch (AdcInitNotReachableNextworkExcepsion e) {
				Common.DLog("TalterelCustomizeDemo", "AdcViewList AdcInitNotReachableNextworkExcepsion:" + e.getLocalizedMessage());
				alert.setMessage(getResources().getText(R.string.talterel_list_view_error_dialog_msg_init_network));
				alert.setButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				alert.show();

				// Returning skips the header, footer and adapter setup; the activity stays only
				// until OK finishes it.
				return;
			}

			// ヘッダーフッタ追加
			int layoutID = R.layout.talterel_view_header;

			Preference pref = new Preference(this);
			// Volume settings 2, 4 and 6 use the alternate header layout; every other value keeps
			// the default header.
			if (pref.getVolume() == Volumes.Volume.Volume2 || pref.getVolume() == Volumes.Volume.Volume4 || pref.getVolume() == Volumes.Volume.Volume6) {
				layoutID = R.layout.v2_talterel_view_header;
			}

			// Header and footer are added before setListAdapter, and both are selectable (true),
			// so their taps reach onItemClick.
			this.getListView().addHeaderView(getLayoutInflater().inflate(layoutID, null), null, true);
			this.getListView().addFooterView(getLayoutInflater().inflate(R.layout.talterel_view_footer, null), null, true);

			// The footer's own text is a MessageFormat pattern whose {0} becomes the app list
			// count, for example 20 giving "20". Once formatted, the pattern is gone, which is why
			// the header click reads it again from the string resource.
			TextView tvFooter = ((TextView) this.findViewById(R.id.talterel_list_view_FooterTextView));
			String str;
			str = tvFooter.getText().toString();
			MessageFormat message = new MessageFormat(str);
			str = message.format(new String[] { Integer.valueOf(AdcUtils.getAppListCount()).toString() });
			tvFooter.setText(str);

			// Passing this activity as context satisfies the adapter's cast to
			// TalterelViewListActivity.
			adapter = new TalterelAdDataAdapter(this, R.layout.talterel_view_list);
			setListAdapter(adapter);

			// 初回のリストを表示ボタンタップ時
			if (AdcController.getAdDataList().size() == 0) {
				// An empty list triggers a fresh first-page request with the header's progress
				// bar; otherwise the footer may already need its end text.
				ProgressBar prog = (ProgressBar) findViewById(R.id.talterel_list_view_header_progressbar);
				AdcController.resetDataList();
				AdcController.requestDataList(this, adapter, prog);
			} else {
				this.setFooterEndText();
			}

			// リストの項目をクリックしたときのリスナ設定
			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// リスト全体
					ListView list = (ListView) parent;

					// Header and footer are recognized by their view ids. Any other row is an ad,
					// and getItemAtPosition maps the list position past the header.
					if (view.getId() == R.id.talterel_list_view_header) {
						// ヘッダーをタップした場合は、先頭から一覧を再表示する
						Common.DLog("TalterelCustomizeDemo", "AdcViewList click header.");
						String str;
						TextView tvFooter = ((TextView) TalterelViewListActivity.this.findViewById(R.id.talterel_list_view_FooterTextView));

						str = getApplicationContext().getResources().getText(R.string.talterel_list_view_footer_text_view).toString();
						MessageFormat message = new MessageFormat(str);
						str = message.format(new String[] { Integer.valueOf(AdcUtils.getAppListCount()).toString() });
						tvFooter.setText(str);

						// The data is reset and a new adapter is set before the request, so the
						// request fills the adapter the list now shows.
						AdcController.resetDataList();
						adapter.clear();
						adapter = new TalterelAdDataAdapter(TalterelViewListActivity.this, R.layout.talterel_view_list);
						setListAdapter(adapter);

						ProgressBar prog = (ProgressBar) findViewById(R.id.talterel_list_view_header_progressbar);
						AdcController.requestDataList(TalterelViewListActivity.this, adapter, prog);
					} else if (view.getId() == R.id.talterel_list_view_footer) {
						// フッタをタップした場合は、次の広告が存在するならば一覧を更新する
						Common.DLog("TalterelCustomizeDemo", "AdcViewList click footer.");
						// With no further page only the end text is shown; otherwise the next page
						// is requested with the footer's progress bar.
						if (!AdcController.isNextAdData()) {
							// 次の広告情報のリストがない場合
							setFooterEndText();
						} else {
							// 次の広告情報のリストがある場合（次ページの更新を行う。)
							ProgressBar footerprog = (ProgressBar) findViewById(R.id.talterel_list_view_footer_progressbar);
							AdcController.requestDataList(TalterelViewListActivity.this, adapter, footerprog);
						}
					} else {
						// リストの各要素に対するクリック時の処理
						AdcAdData item = (AdcAdData) list.getItemAtPosition(position);
						Common.DLog("TalterelCustomizeDemo", "TalterelCustomizeDemoViewList click Item:" + item);

						if (!item.isInstalled()) {
							// 未インストールならば、詳細画面へ遷移する
							Intent intent = new Intent(TalterelViewListActivity.this, TalterelDetailActivity.class);
							// The key is this exact literal, including its full-width underscore
							// character, and a reader must use the identical string.
							intent.putExtra("INTENT_PARAM＿ADC_DETAIL", item);
							startActivity(intent);
						} else {
							// インストール済みならば、インストールページへ遷移する
							jumpInstalledLink(item);
						}
					}
				}
			});
			// Both selection callbacks are empty.
			getListView().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
		}
	}

	/**
	 * インストール済みアプリのリンク先へ遷移する.
	 * */
	public void jumpInstalledLink(AdcAdData data) {
		String linkUrl;
		// The installed-list base URL gets articleId, appId, marketId and euid in that order, and
		// is then opened through the same AdcController.onClick used for uninstalled ads.
		linkUrl = AdcUtils.getInstalledListItemUrl();
		linkUrl = AdcUtils.addUrlParam(linkUrl, "articleId", data.getArticleId());
		linkUrl = AdcUtils.addUrlParam(linkUrl, "appId", data.getAppId());
		linkUrl = AdcUtils.addUrlParam(linkUrl, "marketId", data.getMarketId());
		linkUrl = AdcUtils.addUrlParam(linkUrl, "euid", AdcUtils.getEuid());
		Common.DLog("TalterelCustomizeDemo", "redirect installed url:" + linkUrl);
		AdcController.onClick(linkUrl);
	}

	/**
	 * フッターのテキストを更新する.
	 * */
	public void setFooterEndText() {
		// The footer changes only when no next page exists; otherwise its current text stays.
		if (!AdcController.isNextAdData()) {
			// 次の広告情報のリストがない場合
			Common.DLog("TalterelCustomizeDemo", "AdcViewList not next page.");
			TextView tvFooter = (TextView) this.findViewById(R.id.talterel_list_view_FooterTextView);
			tvFooter.setText(getApplicationContext().getResources().getText(R.string.talterel_list_view_footer_text_view_no_data));
		}
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Common.DLog("TalterelCustomizeDemo", "TalterelCustomizeDemoViewList onPause");

		// 広告経由のインストールコンバージョンを計測するためのスタート処理
		AdcConversionSendWatchdog.start();
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Common.DLog("TalterelCustomizeDemo", "TalterelCustomizeDemoViewList onResume");

		// 広告経由のインストールコンバージョンを計測するためのリセット処理
		AdcConversionSendWatchdog.stop();
	}


	/*
	 * (非 Javadoc)
	 * @see net.talterel.sdk.listener.AdcXMLRequestListener#onAdcXMLRequestSucceful()
	 */
	@Override
	public void onAdcXMLRequestSucceful() {
		// Success is only logged here.
		Common.DLog("TalterelCustomizeDemo", "TalterelCustomizeDemoViewList onAdcXMLRequestSucceful");
	}

	/*
	 * (非 Javadoc)
	 * @see net.talterel.sdk.listener.AdcXMLRequestListener#onAdcXMLRequestTimeout(java.lang.Exception)
	 */
	@Override
	public void onAdcXMLRequestTimeout(Exception e) {
		Log.e("TalterelCustomizeDemo", "TalterelCustomizeDemoViewList onAdcXMLRequestTimeout", e);
		// The Handler was created with the activity on the main thread, so the dialog is updated
		// there whatever thread the callback arrives on.
		handler.post(new Runnable() {

			public void run() {
				alert.setMessage(getResources().getText(R.string.talterel_list_view_error_dialog_msg_network));
				alert.show();
			}
		});
	}

	/*
	 * (非 Javadoc)
	 * @see net.talterel.sdk.listener.AdcXMLRequestListener#onAdcXMLRequestError(java.lang.Exception)
	 */
	@Override
	public void onAdcXMLRequestError(Exception e) {
		Log.e("TalterelCustomizeDemo", "TalterelCustomizeDemoViewList onAdcXMLRequestError", e);
		// Request errors show the same network message as timeouts.
		handler.post(new Runnable() {

			public void run() {
				alert.setMessage(getResources().getText(R.string.talterel_list_view_error_dialog_msg_network));
				alert.show();
			}
		});
	}

	/*
	 * (非 Javadoc)
	 * @see net.talterel.sdk.listener.AdcNetworkNotifyListener#onAdcRequestNotReachableStatusError()
	 */
	@Override
	public void onAdcRequestNotReachableStatusError() {
		Log.d("TalterelCustomizeDemo", "##### onAdcRequestNotReachableStatusError");
		// The unreachable-network notice also shows the same network message through the
		// main-thread Handler.
		handler.post(new Runnable() {

			public void run() {
				alert.setMessage(getResources().getText(R.string.talterel_list_view_error_dialog_msg_network));
				alert.show();
			}
		});
	}
}
