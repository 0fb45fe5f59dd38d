package net.talterel.customize;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * NativeAPI適用時に呼び出す広告情報一覧画面のViewHolderクラス
 * */
public final class TalterelViewHolder {

	/** アプリのアイコンイメージ */
	public ImageView	appIcon;

	/** アプリタイトル */
	public TextView		appName;

	/** 概要 */
	public TextView		description;

	/** 価格表示または無料表示 */
	public TextView		price;

	/** 上矢印アイコン */
	public ImageView	arrowUpIcon;

	/** 下矢印アイコン */
	public ImageView	arrowDownIcon;

	/** インストールボタン */
	public Button		button;
}
