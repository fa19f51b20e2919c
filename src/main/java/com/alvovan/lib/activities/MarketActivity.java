package com.alvovan.lib.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvovan.lib.R;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.common.ServerUrls;

/**
 * The "more games" screen: the store page from the server in a web view. An optional
 * MARKET_ARGS_KEY extra (a store pk or search words) opens the store on it.
 */
public class MarketActivity extends Activity {

	public static final String MARKET_ARGS_KEY = "market_args";

	static final String STORE_PAGE_SUFFIX = "store/";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final WebView webView = (WebView) getLayoutInflater().inflate(R.layout.market_layout, null);
		setContentView(webView);

		webView.getSettings().setJavaScriptEnabled(true);
		// Links of the store page open inside this screen.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(storePageUrl(getIntent().getStringExtra(MARKET_ARGS_KEY)));
	}

	/**
	 * For example, args "12" gives SERVER_BASE_URL + "store/12" with the app's parameters added;
	 * null args give the store's front page.
	 */
	static String storePageUrl(String args) {
		String url = ServerUrls.SERVER_BASE_URL + STORE_PAGE_SUFFIX;
		if (args != null) {
			url += Uri.encode(args);
		}
		return ConnectionManager.addNecesaryParamsToURL(url);
	}
}
