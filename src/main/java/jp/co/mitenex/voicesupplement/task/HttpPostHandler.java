package jp.co.mitenex.voicesupplement.task;

import android.os.Handler;
import android.os.Message;

/**
 * Turns the bundle sent by HttpPostTask into a completed or failed callback, run on the looper
 * this handler was created on.
 */
public abstract class HttpPostHandler extends Handler {

	public abstract void onPostCompleted(String result);
	public abstract void onPostFailed(String result);

	@Override
	public void handleMessage(Message msg) {
		// A message without the flag reads as false, so it goes to onPostFailed.
		boolean isPostSuccess = msg.getData().getBoolean("post_success");
		// The response body on success, a message for the user on failure.
		String result = msg.getData().getString("post_result");
		if(isPostSuccess) {
			onPostCompleted(result);
		}else {
			onPostFailed(result);
		}
	}
}
