/*
 * Shows a splash screen for a fixed delay while startup work begins, then moves to series
 * selection. onCreate starts the top-order download. Its success callback stores the list under
 * today's date and starts a background thread that saves cover images to app storage. onCreate
 * also starts tracking, registers a local broadcast receiver and schedules the scene change. The
 * receiver is registered in onCreate and removed in onDestroy, and marks a message read when
 * NotificationsCallback reports a launch from a message. onNewIntent keeps getIntent() current for
 * onResume.
 */
package jp.co.mitenex.voicesupplement.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;

import com.unicon_ltd.konect.sdk.KonectNotificationsAPI;

import it.dorlatro.sdk.Track;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.galdenex.smac.SmacTracking.SmacTracking;
import jp.co.mitenex.android.voicesupplement.R;
import jp.co.mitenex.voicesupplement.common.Common;
import jp.co.mitenex.voicesupplement.task.TopOrderListDownloadTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class LauncherActivity extends BaseActivity {

	/**
	 * Milliseconds the splash stays before nextScene's runnable runs.
	 */
	private static final int SPLASH_DISPLAY_TIME = 2000;	// スプラッシュ表示時間


	// ImageView
	ImageView imageBG = null;	// 背景

	/**
	 * Only when true does onCreate schedule a local notification ten seconds after launch.
	 */
	private boolean isTestLocal = false;

	/** お知らせから起動した場合のbroadcast intentのアクション名
	 */
	public static final String onLaunchFromMessage = "onLaunchFromMessage";
	/**
	 * The id extra is put there by NotificationsCallback.onLaunchFromMessage. It is wrapped in a
	 * one-element list because markMessagesRead takes a list.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String id = intent.getStringExtra("id");

			List<String> readIds = new ArrayList<String>();
			readIds.add(id);
			KonectNotificationsAPI.markMessagesRead(readIds);
		}
		
	};
	
	/* (非 Javadoc)
	 * @see jp.co.mitenex.voicesupplement.activity.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launcher);
		
		imageBG = (ImageView) findViewById(R.id.shopIcon);
		
		// トップ注文リストをDL
		TopOrderListDownloadTask task = 
				new TopOrderListDownloadTask(this);
		task.execute(new TopOrderListDownloadTask.topOrderListener() {
			
			public void onSuccess(String sReturn) {
				Common.DLog("topOrderList Download");
				// 現在日付取得
				Calendar cal = Calendar.getInstance();
				int year  = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH);
				int day   = cal.get(Calendar.DAY_OF_MONTH);
				// Calendar.MONTH counts from 0, hence the +1, and no part is zero-padded, so the
				// fifth of March becomes the year followed by "/3/5".
				String date = year+"/"+(month+1)+"/"+day;
				
				// トップ注文リストを保存
				pref.setTopOrdered(date, sReturn);
				
				// DLしてきた画像を@COVER#番号.jpgでローカルに保存する
				downloadCover(Common.coverOrder(sReturn));
				
			}
			
			public void onFailure(String errorMessage) {
				Common.DLog("topOrderList Not Download");
			}
		});

		
		//初回起動時のアクセストラッキング
		//この行の記述は、必ずsuper.onCreate();の下側に記述してください
		SmacTracking.init(this, this.getIntent(), "voice-supplement", "jp.co.mitenex.android.voicesupplement");

		//インストールのアクセス記録(必ず1回は呼び出す)
		SmacTracking.trackInstall("YOUR_SMAC_TRACKING_ID", null, null);
		
		//partyTrackのアクセストラッキング
		Track.start(
				this.getApplicationContext(),
				2286, "YOUR_DORLATRO_APP_KEY");
				
		//メッセージのnotificationがタップされた場合のbroadcast intentを受け取るreceiverを登録
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
		  new IntentFilter(onLaunchFromMessage));
		
		// テスト用ローカル通知の設定
	    if (isTestLocal) {
			// 日付の指定をミリ秒で指定
			long y = new Date().getTime() + 10000;	// 10秒後
			KonectNotificationsAPI.scheduleLocalNotification("体力が全回復したよ！冒険に出かけよう！", new Date(y), "hp_max");
	    }
		
		// Scheduled last; it fires after SPLASH_DISPLAY_TIME whether or not the download has
		// finished.
		nextScene();
	}
	
	private void downloadCover(JSONArray topOrderList) {
		// An existing folder is passed to delete() and mkdir() is called afterwards, both before
		// the download thread starts writing.
		final String coverTempDir = this.getApplicationInfo().dataDir + "/COVER_TEMP";

		File tempFolder = new File(coverTempDir);
		if(tempFolder.exists()) {
			tempFolder.delete();
		}
		tempFolder.mkdir();
   	 
		// Network access runs on its own thread; onCreate and the splash do not wait for it.
		Thread thread = new Thread(){
			@Override
			public void run() {
				for (int i = 0; i < topOrderList.length(); i++){
					try {
						JSONObject jo = (JSONObject)topOrderList.get(i);
						// Only entries of type 1 or 2 have an image saved; other entries are
						// skipped.
						if (jo.getInt("type") == 1 || jo.getInt("type") == 2) {
							String image = jo.getString("image");
							// 画像をダウンロード
							InputStream is = (InputStream) new URL(image).getContent();
							Drawable mBgCover = Drawable.createFromStream(is, "");
							is.close();
			    		   	// The cast assumes the decoded stream produced a BitmapDrawable; any
			    		   	// failure for an entry is swallowed and the loop moves on, before
			    		   	// its file is opened.
			    		   	Bitmap bitmap = ((BitmapDrawable)mBgCover).getBitmap();
			    		   	// The number is the entry's index in the whole list, not a count of
			    		   	// saved images: for types [3, 1, 2] the files are @COVER#1.jpg and
			    		   	// @COVER#2.jpg.
			    		   	File file = new File(coverTempDir, "@COVER#" + i +".jpg");
			    		   	FileOutputStream outStream = new FileOutputStream(file);
			    		   	
							bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
							outStream.flush();
							outStream.close();
			    		   	
						}
					}catch(Exception e) {
						
					}
				}
			}
		};

		thread.start();
	}

	/**
	 * The Handler is created on the UI thread, so the runnable runs there after
	 * SPLASH_DISPLAY_TIME.
	 */
	private void nextScene() {
		// スプラッシュ表示(wait)
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// The next scene is started first, and then the splash image's drawables are
				// cleared so this view no longer holds the bitmap.
				seriesSelectScene();
				
				// Launcher画像を解放
				imageBG.setImageDrawable(null);
				imageBG.setBackgroundDrawable(null);
				imageBG.setImageBitmap(null);

			}
		}, SPLASH_DISPLAY_TIME);
	}
	
	public void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    // Without setIntent, getIntent() in onResume would still return the intent that first
	    // started the activity. onNewIntent runs before onResume, so the newer intent is the one
	    // processed.
	    setIntent(intent);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    KonectNotificationsAPI.processIntent(getIntent());
	}

	// メッセージがタップされた場合のbroadcast intentを受け取るreceiverの登録を解除
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}
}
