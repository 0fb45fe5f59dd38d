package jp.co.mitenex.voicesupplement.task;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import jp.co.mitenex.voicesupplement.activity.BaseActivity;
import jp.co.mitenex.voicesupplement.common.Common;

/**
 * POSTs the added parameters as a url-encoded form in the background and reports the response
 * body (HTTP 200) or a failure message to the handler, on the handler's (UI) thread.
 */
public class HttpPostTask extends AsyncTask<Void, Void, Void> {

	private String mUrl;
	private HttpPostHandler mHandler;
	private String mUserAgent;
	private ArrayList<String[]> mPostParams = new ArrayList<String[]>();

	/**
	 * The activity is the screen that starts the request; the handler must be created on its UI
	 * thread.
	 */
	public HttpPostTask(BaseActivity activity, String url, HttpPostHandler handler) {
		mUrl = url;
		mHandler = handler;
	}

	public void setUserAgent(String userAgent) {
		mUserAgent = userAgent;
	}

	/**
	 * Parameters are sent in the order added, and a repeated name is sent once per call. A null
	 * name or value makes URLEncoder.encode throw NullPointerException, which the IOException
	 * catch below does not take.
	 */
	public void addPostParam(String name, String value) {
		mPostParams.add(new String[]{ name, value });
	}

	@Override
	protected Void doInBackground(Void... params) {
		boolean success = false;
		String result;
		try {
			StringBuilder form = new StringBuilder();
			for (String[] param : mPostParams) {
				// The '&' goes only between pairs. For example, a=1 then b="x y" gives
				// "a=1&b=x+y".
				form.append(form.length() == 0 ? "" : "&")
					.append(URLEncoder.encode(param[0], "UTF-8")).append('=')
					.append(URLEncoder.encode(param[1], "UTF-8"));
			}
			// A malformed URL throws MalformedURLException, which is an IOException, so it ends in
			// the generic failure message.
			HttpURLConnection ucon = (HttpURLConnection) new URL(mUrl).openConnection();
			// getOutputStream throws unless output is enabled first.
			ucon.setDoOutput(true);
			ucon.setUseCaches(false);
			ucon.setRequestMethod("POST");
			ucon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Without a value here, the connection's default User-Agent is sent.
			if (mUserAgent != null) {
				ucon.setRequestProperty("User-Agent", mUserAgent);
			}
			// The body is written and closed before getResponseCode, which sends the request and
			// waits for the reply.
			OutputStream os = ucon.getOutputStream();
			os.write(form.toString().getBytes("UTF-8"));
			os.close();

			int responseCode = ucon.getResponseCode();
			Common.DLog("HttpPostTask", mUrl + " responseCode: " + responseCode);
			// Only 200 counts as success. Any other code, 201 or 204 included, is a failure, and
			// its body is not read.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// Lines are joined without their breaks, as the other tasks read their replies.
				BufferedReader reader = new BufferedReader(new InputStreamReader(ucon.getInputStream(), "UTF-8"));
				StringBuilder body = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					body.append(line);
				}
				reader.close();
				result = body.toString();
				success = true;
			} else {
				// The code is shown to the user, for example "(404)".
				result = "サーバーとの通信に失敗しました。(" + responseCode + ")";
			}
			ucon.disconnect();
		} catch (IOException e) {
			Common.DLog("HttpPostTask", "Error: " + e);
			result = "サーバーとの通信に失敗しました。";
		}

		// Both paths above leave result set, so the handler gets one callback per run, on the
		// thread the handler was made on.
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putBoolean("post_success", success);
		bundle.putString("post_result", result);
		message.setData(bundle);
		mHandler.sendMessage(message);
		return null;
	}
}
