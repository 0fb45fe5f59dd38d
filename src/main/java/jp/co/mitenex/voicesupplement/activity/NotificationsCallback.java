/*
 * Receives events from the notifications API set up in MyLauncherApplication and logs them. A
 * launch from a message is also forwarded as a local broadcast, which LauncherActivity's receiver
 * uses to mark that message read.
 */
package jp.co.mitenex.voicesupplement.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.unicon_ltd.konect.sdk.IKonectNotificationsCallback;

import org.json.JSONObject;

public class NotificationsCallback implements IKonectNotificationsCallback {

	/**
	 * The Application passed in by MyLauncherApplication, used here only to reach
	 * LocalBroadcastManager.
	 */
	private Context context;

	public NotificationsCallback(Context context) {
		this.context = context;
	}

	@Override
	public void onReady() {
		Log.d("NotificationCallback", "SDK初期化・ユーザー登録処理が完了しました");
	}

	@Override
	public void onNotification(String id, String message, JSONObject extra, boolean isRemoteNotification, boolean isBackground) {
		StringBuffer buf = new StringBuffer();
		buf.append("通知を受信しました ");
		buf.append("id=");
		buf.append(id);
		buf.append(", message=");
		buf.append(message);
		buf.append(", extra=");
		buf.append(extra);
		buf.append(", isRemoteNotification=");
		buf.append(isRemoteNotification);
		buf.append(", isBackground=");
		buf.append(isBackground);
		Log.d("NotificationCallback", buf.toString());
	}

	@Override
	public void onLaunchFromNotification(String id, String message, JSONObject extra) {
		Log.d("NotificationCallback", "プッシュ通知から起動しました");
		if (extra != null) {
			Log.d("NotificationCallback", "extra = " + extra.toString());
		}
	}

	@Override
	public void onLaunchFromMessage(String id, String message, JSONObject extra) {
		Log.d("NotificationCallback", "お知らせから起動しました");
		if (extra != null) {
			Log.d("NotificationCallback", "extra = " + extra.toString());
		}

		// The action is LauncherActivity.onLaunchFromMessage and the id goes in the "id" extra.
		// The broadcast reaches a receiver only while a LauncherActivity has its receiver
		// registered.
		Intent intent = new Intent(LauncherActivity.onLaunchFromMessage);
		intent.putExtra("id", id);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	public void onUpdateMessages() {
		Log.d("NotificationCallback", "お知らせ一覧が更新されました");
	}

}
