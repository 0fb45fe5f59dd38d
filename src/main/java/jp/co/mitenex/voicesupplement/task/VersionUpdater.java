/*
 * Checks on a background task whether the installed app is older than the minimum version the
 * server requires, and shows a blocking dialog when it is or when the check fails. check() starts
 * GetVersionInfoAsyncTask, which probes the URL with HEAD, then POSTs to it and stores the body in
 * mReturnJsonString. onPostExecute passes that body to mResultListener on the UI thread. The
 * listener reads android.voicesupple1.minVersion and compares it with the installed versionName
 * through isVersionUp, showing the update dialog only when an update is needed.
 */
package jp.co.mitenex.voicesupplement.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import jp.co.mitenex.android.voicesupplement.R;
import jp.co.mitenex.voicesupplement.activity.LauncherActivity;
import jp.co.mitenex.voicesupplement.common.Common;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionUpdater {
	private static final String                     mServerUrlString = Common.VERSION_CHECK_URL;
	private GetVersionInfoAsyncTask                 mGetVersionInfoAsyncTask;
	private ResultListener                          mResultListener;
	private Activity                                mContext;
	/**
	 * Written on the worker thread in downloadJsonInfo and read in onPostExecute after the task
	 * finishes.
	 */
	private String                                  mReturnJsonString;
	
	public VersionUpdater(Activity context) {
		mContext = context;
		// Called from onPostExecute on the UI thread, so it can show dialogs directly.
		mResultListener = new ResultListener() {
			
			@Override
			public void onSuccess(String returnString) {
				// Json文字列をjsonObjectに変換
				try {
					// A missing key or a malformed body throws JSONException and shows the error
					// dialog, just as a failed download does.
					JSONObject jsonObject = new JSONObject(returnString);
					JSONObject androidObject = jsonObject.getJSONObject("android");
					JSONObject appObject = androidObject.getJSONObject("voicesupple1");
					String minVersionString = appObject.get("minVersion").toString();
					
					// When the installed version is equal to the minimum or newer, nothing is
					// shown.
					if (isVersionUp(minVersionString, getCurrentVersion())) {
						showUpdateAlertDialog();
					}
					
				} catch (JSONException e) {
					showUpdateErrorAlertDialog();
				}
			}
			
			@Override
			public void onFailure() {
				showUpdateErrorAlertDialog();
			}
		};
	}
	
	/**
	 * Each call creates a new task, because an AsyncTask instance can run only once.
	 */
	public void check() {
		mGetVersionInfoAsyncTask = new GetVersionInfoAsyncTask();
		mGetVersionInfoAsyncTask.execute();
	}
	
	private class GetVersionInfoAsyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return downloadJsonInfo();
		}
		
		/**
		 * Sends a HEAD request and treats only HTTP 200 as existing. Any exception or other code
		 * yields false, which skips the download entirely.
		 */
		private boolean isExistURL(String urlString) {
			boolean result = false;
			URL url;
			HttpURLConnection connection;
			try {
				url = new URL(urlString);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("HEAD");
				connection.connect();
				int response = connection.getResponseCode();
				connection.disconnect();
				if (response == HttpURLConnection.HTTP_OK) {
					result = true;
				}
			} catch (MalformedURLException e) {
			} catch (IOException e) {
			}
			return result;
		}

		/**
		 * Returns true only when the HEAD probe succeeds, the POST answers 200 and the joined body
		 * is non-empty. Every other path leaves result false, so onFailure runs.
		 */
		private boolean downloadJsonInfo(){
			boolean result = false;
			
			String urlName = mServerUrlString;
			
			if (isExistURL(urlName)) {
				mReturnJsonString = null;
				try {
					URL serverUrl = new URL(urlName);
					// HTTP接続
					HttpURLConnection urlConnection = (HttpURLConnection) serverUrl.openConnection();
					urlConnection.setDoOutput(true);
				    urlConnection.setDoInput(true);
				    urlConnection.setUseCaches(false);
				    // The POST carries no body; getResponseCode below is what actually sends the
				    // request.
				    urlConnection.setRequestMethod("POST");
				    urlConnection.setRequestProperty("charset","UTF-8");
				    
				    int responseCode = urlConnection.getResponseCode();
				    
	        		if (responseCode == HttpURLConnection.HTTP_OK) {
		        		InputStream    inputStream = urlConnection.getInputStream();
						InputStreamReader objReader = new InputStreamReader(inputStream);
		            	BufferedReader objBuf = new BufferedReader(objReader);
			     		StringBuilder stringBuilder = new StringBuilder();
			     		String line = null;
			     		
			     		// 通信で取得したデータをBuilderに格納していって、最終的に文字列に変換
			                	while ((line = objBuf.readLine()) != null) {
			                		stringBuilder.append(line);
			                }
			                	mReturnJsonString = stringBuilder.toString();
			                	inputStream.close();
			                
			           if (!mReturnJsonString.isEmpty()) {
			        	   result = true;
			           }        	
			           return result;
				    }
					
	              urlConnection.disconnect();
				} catch (MalformedURLException e) {
				} catch (IOException e) {
				}
				
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				mResultListener.onSuccess(mReturnJsonString);
			} else {
				mResultListener.onFailure();
			}
		}
	}
	
	private void showUpdateErrorAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.update_error_alert_title);
		builder.setMessage(R.string.update_error_alert_message);
		// The dialog is not cancelable, so the button is the only way out. It opens
		// LauncherActivity and then moves the task to the back.
		builder.setCancelable(false);
		builder.setNeutralButton(R.string.update_error_alert_button_title, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				jumpToLaunchActivity();
				mContext.moveTaskToBack(true);
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	private void showUpdateAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.update_alert_title);
		builder.setMessage(R.string.update_alert_message);
		// The dialog is not cancelable either. Its button starts LauncherActivity and then opens
		// the app's store listing through ACTION_VIEW.
		builder.setCancelable(false);
		builder.setNeutralButton(R.string.update_alert_button_title, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				jumpToLaunchActivity();
				jumpToStore();
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	private void jumpToStore() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=jp.co.mitenex.android.voicesupplement"));
		mContext.startActivity(intent);
	}
	
	private void jumpToLaunchActivity() {
		Intent intent = new Intent(mContext, LauncherActivity.class);
		mContext.startActivity(intent);
	}
	
	/**
	 * Returns true when presentVersion is lower than minVersion. Both strings are split on literal
	 * dots, the shorter list is padded with "0", and the parts are compared as integers from the
	 * left until the first difference decides. Example: min "1.2" and current "1.1.5" pad min to
	 * 1.2.0; 1 equals 1, then 1 < 2, so the result is true. Equal versions reach the last index
	 * and give false.
	 */
	private Boolean isVersionUp(String minVersion, String presentVersion) {
		Boolean result = null;
		
		// "." でVersionを切って、ArrayListに格納
		String[]        splitMinVersionStrings = minVersion.split(Pattern.quote("."));
		String[]        splitCurrnetVersionStrings = presentVersion.split(Pattern.quote("."));
		ArrayList<String>   splitMinVersionArrayList = new ArrayList<String>(Arrays.asList(splitMinVersionStrings));
		ArrayList<String>   splitCurrentVersionArrayList = new ArrayList<String>(Arrays.asList(splitCurrnetVersionStrings));
		
		// ArrayListの長さを揃える
		if ( splitCurrentVersionArrayList.size() < splitMinVersionArrayList.size()) {
			while (splitCurrentVersionArrayList.size() != splitMinVersionArrayList.size()) {
				splitCurrentVersionArrayList.add("0");
			}
		} else if (splitMinVersionArrayList.size() < splitCurrentVersionArrayList.size()) {
			while (splitCurrentVersionArrayList.size() != splitMinVersionArrayList.size()) {
				splitMinVersionArrayList.add("0");
			}
		}
		
		for (int i = 0; i < splitCurrentVersionArrayList.size(); i++) {
			// Comparing as integers makes "10" greater than "9", which a string comparison would
			// not.
			int splitMinVersion = Integer.valueOf(splitMinVersionArrayList.get(i));
			int splitCurrntVersion = Integer.valueOf(splitCurrentVersionArrayList.get(i));
			if (splitCurrntVersion > splitMinVersion) {
				// 現在のバージョンが最低バージョンより上回っているならfalseを返す
				result = false;
				break;
			} else if (splitCurrntVersion < splitMinVersion) {
				// 現在のバージョンが最低バージョンより下回っているなら最低バージョンまで上げさせる
				result = true;
				break;
			} else {
				// 同じ値なら次の要素へ進み、全て一致した場合はfalseを返す
				if (splitCurrentVersionArrayList.size() -1 == i ) {
					result = false;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the installed versionName, the value that isVersionUp compares against the server
	 * minimum.
	 */
	private String getCurrentVersion() {
		PackageManager packageManager = mContext.getPackageManager();
		PackageInfo pInfo = null;
		try {
			pInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pInfo.versionName;
	}
	
	/**
	 * onSuccess receives the raw JSON body; onFailure is called when the download yields nothing
	 * usable.
	 */
	public interface ResultListener {
    	public void onSuccess(String returnString);
    	public void onFailure();
    }
}
