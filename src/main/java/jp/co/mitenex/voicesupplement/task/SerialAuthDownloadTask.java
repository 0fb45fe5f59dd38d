/*
 * Runs serial-code redemption as a chain of asynchronous steps: check the code with the server,
 * download the supplement package, consume the code to get a passcode, show the passcode, then
 * report success. Each step's success callback calls progress with the next stage, so stages run
 * strictly in order with one pending at a time. Any failure calls onFailure with a message and
 * ends the chain. execute stores the listener before starting; with a null listener, failure and
 * success pass silently while the steps still run.
 */
package jp.co.mitenex.voicesupplement.task;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import jp.co.mitenex.voicesupplement.activity.BaseActivity;
import jp.co.mitenex.voicesupplement.common.Common;
import jp.co.mitenex.voicesupplement.entity.Supplements;
import jp.co.mitenex.voicesupplement.entity.Volumes;

public class SerialAuthDownloadTask {
	
	/**
	 * Stages dispatched by progress; each step advances to the next one only on success.
	 */
	private static final int PROGRESS_PREPARED = 0;
	private static final int PROGRESS_CHECKED = 1;
	private static final int PROGRESS_DOWNLOADED = 2;
	private static final int PROGRESS_CONSUMED = 3;
	private static final int PROGRESS_FINISHED = 4;
	
	/**
	 * A consume response of "0" means failure; any other body is taken as the passcode.
	 */
	private static final String RESPONSE_CONSUME_FAILED = "0";
	
	/**
	 * Codes parsed from the body of the check response.
	 */
	private static final int RESPONSE_CHECK_INVALID = 0;
	private static final int RESPONSE_CHECK_VALID = 1;
	private static final int RESPONSE_CHECK_CONSUMED = 2;
	
	private BaseActivity mActivity;
	private String mSerialCode;
	private int mVolumeId;
	private int mSuppleId;
	private String mPassword;
	private SerialAuthListener mListener;

	public interface SerialAuthListener {
		void onSuccess();
		void onFailure(String response);
	}
	
	public SerialAuthDownloadTask(BaseActivity activity, String serialCode, int volumeId, int suppleId) {
		mActivity = activity;
		mSerialCode = serialCode;
		mVolumeId = volumeId;
		mSuppleId = suppleId;
	}
	
	public void execute(SerialAuthListener listener) {
		mListener = listener;
		progress(PROGRESS_PREPARED);
	}
	
	/**
	 * The checks are independent, but only one can match a single stage value.
	 */
	private void progress(int progress) {
		if(progress == PROGRESS_PREPARED) {
			validateCode(mSerialCode);
		}
		if(progress == PROGRESS_CHECKED) {
			downloadPackage(mVolumeId, mSuppleId);
		}
		if(progress == PROGRESS_DOWNLOADED) {
			consumeCode(mSerialCode);
		}
		if(progress == PROGRESS_CONSUMED) {
			showPassword(mPassword);
		}
		if(progress == PROGRESS_FINISHED) {
			notifyFinished();
		}
	}
	
	/**
	 * Gives "VoiceSupplement/" followed by the package versionName, or "unknown" when the package
	 * lookup fails.
	 */
	private String getUserAgentString() {
		String version = "unknown";
		try {
			PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// version stays "unknown"
		}
		return "VoiceSupplement/" + version;
	}
	
	private void validateCode(String code) {
		// The template is filled with the volume id, then the serial code.
		String urlStr = String.format(Common.CHECK_SERIALCODE_URL, mVolumeId, mSerialCode);
		HttpPostTask task = new HttpPostTask(mActivity, urlStr, new HttpPostHandler(){
			
			@Override
			public void onPostCompleted(String result) {
				int resultCode = Integer.valueOf(result);
				// Only code 1 continues. Codes 0 and 2 get their own message, and any other number
				// gets the unknown-error message.
				if(resultCode == RESPONSE_CHECK_VALID) {
					progress(PROGRESS_CHECKED);
				}else if(mListener != null) {
					if(resultCode == RESPONSE_CHECK_INVALID) {
						mListener.onFailure("コードが不正です");
					}else if(resultCode == RESPONSE_CHECK_CONSUMED) {
						mListener.onFailure("使用済みのコードです。");
					}else {
						mListener.onFailure("原因不明のエラーが発生しました。");
					}
				}
			}
			
			@Override
			public void onPostFailed(String result) {
				if(mListener != null) {
					mListener.onFailure(result);
				}
			}
		});
		task.setUserAgent(getUserAgentString());
		task.addPostParam("apps_key", Common.DOWNLOAD_APPS_KEY);
		task.execute();
	}
	
	private void downloadPackage(int volumeId, int suppleId) {
		Volumes.Volume volume = Volumes.getVolume(volumeId);
		Supplements.Supplement supplement = Supplements.getSupplement(suppleId);
		// Passing the supplement lets DownloadAsyncTask skip its own alert when needsSerialAuth is
		// set. The status string is not used here.
		DownloadAsyncTask downloadTask = new DownloadAsyncTask(mActivity, volume, supplement, new DownloadTaskHandler(){
			@Override
			public void onDownloadCompleted(String status) {
				progress(PROGRESS_DOWNLOADED);
			}

			@Override
			public void onDownloadFailed(String status) {
				if(mListener != null) {
					mListener.onFailure("ダウンロードに失敗");
				}
			}
		});
		downloadTask.execute();
	}
	
	private void consumeCode(String code) {
		// Runs only after a successful download, so a failed download leaves the code unconsumed.
		String urlStr = String.format(Common.UPDATE_SERIALCODE_URL, mVolumeId, mSerialCode);
		HttpPostTask task = new HttpPostTask(mActivity, urlStr, new HttpPostHandler(){
			@Override
			public void onPostCompleted(String result) {
				if(result.equals(RESPONSE_CONSUME_FAILED)) {
					if(mListener != null) {
						mListener.onFailure("シリアルコードの認証に失敗しました。");
					}
				}else {
					// Kept in a field because progress takes only the stage and showPassword reads
					// it from here.
					mPassword = result;
					progress(PROGRESS_CONSUMED);
				}
			}
			
			@Override
			public void onPostFailed(String result) {
				if(mListener != null) {
					mListener.onFailure("ダウンロードに失敗");
				}
			}
		});
		task.setUserAgent(getUserAgentString());
		task.addPostParam("apps_key", Common.DOWNLOAD_APPS_KEY);
		task.execute();
	}

	private void showPassword(String password) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
		alertDialogBuilder.setTitle("シリアル認証完了");
		String message = "一度ご利用になったシリアルコードは今後使う事が出来ません。\n何らかの問題で再ダウンロードが必要になった際には下記のパスコードが必要になりますので、失くさぬようにお控え下さい。\n\nPasscode: " + password;
		alertDialogBuilder.setMessage(message);
		// The dialog cannot be cancelled, so this button is the only way to reach the finished
		// stage.
		alertDialogBuilder.setNeutralButton("完了", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				progress(PROGRESS_FINISHED);
			}
		});
		alertDialogBuilder.setCancelable(false);

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		
	}
	
	private void notifyFinished() {
		if(mListener != null) {
			mListener.onSuccess();
		}
	}

}
