/*
 * Turns the completion Message from DownloadAsyncTask into one of two callbacks, chosen by
 * download_success and passed the download_status string.
 */
package jp.co.mitenex.voicesupplement.task;

import android.os.Handler;
import android.os.Message;

public abstract class DownloadTaskHandler extends Handler {
	
	public abstract void onDownloadCompleted(String result);
	public abstract void onDownloadFailed(String result);

	@Override
	public void handleMessage(Message msg) {
		// A Message without this flag reads as false and counts as a failure.
		boolean isDownloadSuccess = msg.getData().getBoolean("download_success");
		String status = (String)msg.getData().get("download_status");
		if(isDownloadSuccess) {
			onDownloadCompleted(status);
		}else {
			onDownloadFailed(status);
		}
	}
}
