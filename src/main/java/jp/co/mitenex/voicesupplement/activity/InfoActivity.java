/*
 * Shows a fixed store search page in a WebView that sits above the shared bottom tab bar. onCreate
 * loads the page and adds the tab view. The options menu then drives the WebView's history and can
 * hand the current URL to another app. Tapping the tab's otome control goes back to the start
 * page.
 */
package jp.co.mitenex.voicesupplement.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import jp.co.mitenex.android.voicesupplement.R;

public class InfoActivity extends BaseActivity {

	WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		
		loadWebView();
		
		addInflateTabView();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void loadWebView()
	{
		webView = (WebView) findViewById(R.id.webView);
		// Called before loading, so the WebView is already inset by the tab bar's height.
		adjustBottom();
		// 検索
		webView.loadUrl("https://play.google.com/store/search?q=%E6%B7%BB%E3%81%84%E5%AF%9D%E3%82%AB%E3%83%AC%E3%82%B7&c=apps");
		
		// With a plain WebViewClient set, links tapped in the page load in this WebView rather
		// than being handed to an external browser.
		webView.setWebViewClient(new WebViewClient());
	}
	
	private void adjustBottom()
	{
		FrameLayout.LayoutParams lytParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// The bottom margin equals getTabHeight(), so the page ends where the tab bar begins
		// instead of being covered by it.
		lytParam.setMargins(0, 0, 0, getTabHeight());
		webView.setLayoutParams(lytParam);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.info, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem goback = menu.findItem(R.id.goback);
		MenuItem goforward = menu.findItem(R.id.goforward);
		// The items are hidden, not just disabled, when there is no page to go back or forward to.
		goback.setVisible(webView.canGoBack());
		goforward.setVisible(webView.canGoForward());
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		
		switch(item.getItemId()) {
		case R.id.goback:
			webView.goBack();
			break;
		case R.id.goforward:
			webView.goForward();
			break;
		case R.id.openurl:
			// Loading stops first, and the URL passed on is whichever page is current at that
			// moment.
			webView.stopLoading();
			Intent i = new Intent(Intent.ACTION_VIEW , Uri.parse(webView.getUrl()));
			startActivity(i);
			break;
		default:
			ret = false;
			break;
		}
		return ret;
	}

	@Override
	public void otomeClicked(View v) {
		webView.clearHistory();
		webView.loadUrl("https://play.google.com/store/search?q=%E6%B7%BB%E3%81%84%E5%AF%9D%E3%82%AB%E3%83%AC%E3%82%B7&c=apps");
		closeInflateInfoView();
	}
}
