/*
 * Sets up the app process: on start it stores itself as a static singleton, copies the package
 * name and version into ConnectionManager's static fields, initialises the library managers and
 * creates one banner WebView shared across the app. The banner is built lazily by
 * getBannerWebView, and the page is only loaded on a later call once the view exists, or through
 * loadBannerPage. BannerWebClient's callbacks update isPageLoaded and schedule
 * webViewLoadedListener after a page finishes. The class also holds the current Game, fetching its
 * full description in the background when one is set. finilize tears the game and the banner down
 * so the next getBannerWebView builds a fresh view.
 */
package it.alvovan.attsa.littlest;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.testflightapp.lib.TestFlight;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.managers.ImageManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.managers.UiManager;
import com.alvovan.lib.push.IntentReceiver;
import com.alvovan.lib.repository.SettingsWrapper;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.common.RequestsQueueManager;
import com.alvovan.lib.utils.Utils;

public class AlvoVanPlayer extends Application {
	/**
	 * Assigned in onCreate and cleared in onTerminate; getInstance returns null outside that span.
	 */
	private static AlvoVanPlayer sharedPlayer = null;
	private Game game;
	
	private WebView bannerWebView;
	private BannerWebClient client;
	/**
	 * True only when the last page finished with no error since the last loadBannerPage;
	 * onReceivedError and finilize set it back to false.
	 */
	private boolean isPageLoaded = false;
	
	/**
	 * Filled from the package manager in onCreate; stays null if that lookup fails.
	 */
	public static String version;

	/**
	 * The base comes from a system property with a default host, and the store list path is
	 * appended; shouldOverrideUrlLoading also compares against this value to keep in-banner links
	 * inside the view.
	 */
	private static final String BANNER_URL = System.getProperty("alvovan.banner", "http://banner.example/") + "store/albums/list/android/";
	
	public static AlvoVanPlayer getInstance() {
		return sharedPlayer;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		TestFlight.takeOff(this, "TESTFLIGHT_APP_TOKEN");
		
		// Assigned before the managers and the banner are set up, so getInstance is non-null for
		// the rest of start-up.
		sharedPlayer = this;
		SettingsWrapper.init(this);
		
		ConnectionManager.BUNDLE_ID = getPackageName();
		try {
		    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    // The chained assignment stores the same version name both here and in
		    // ConnectionManager.VERSION.
		    version = ConnectionManager.VERSION = pInfo.versionName;
		} 
    	catch (PackageManager.NameNotFoundException e) 
    	{
		    Log.e("AlvoVanPlayer", "Cannot retreive Version of app");
		    e.printStackTrace();
		}
		
		IntentReceiver.classToStartByClick = SplashScreenActivity.class;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// This call only builds and configures the view; no page is loaded because
			// bannerWebView was still null when it was called.
			getInstance().getBannerWebView();
		}

		initManagers();
	}
	
	@Override
	public void onTerminate() {
		sharedPlayer = null;
		super.onTerminate();
	}
	
	private void initManagers() {
		LoginManager.init(getApplicationContext());
		RequestsManager.init(getApplicationContext());
		ImageManager.init(getApplicationContext());
		ContentManager.init(getApplicationContext());
		DeepLinksManager.init(getApplicationContext());
		UiManager.init(getApplicationContext());
		RequestsQueueManager.init(getApplicationContext());
	}
	
	public Game getGame() {
		return game;
	}
	
	/**
	 * The description is requested only when both the game and its metaInfo are non-null. The
	 * callback writes into the captured game, so a later setGame does not redirect it, and a
	 * failed request leaves the description unset.
	 */
	void setGame(Game game) {
		this.game = game;
		if (game != null && game.metaInfo != null)
		{
		    ConnectionManager.requestAlbumDescription(game.metaInfo.storePk, new ConnectionManager.OnDescriptionListener() {
				@Override
				public void descriptionReceived(String decription)
				{
					game.setFullDescription(decription);
				}
				
				@Override
				public void descriptionNotReceived()
				{
				}
			});
		}
	}
	
	/**
	 * Destroying the view and nulling both view and client means loadBannerPage does nothing until
	 * getBannerWebView creates a new pair.
	 */
	synchronized void finilize() {
		game = null;

		if (bannerWebView != null)
		{
			bannerWebView.clearCache(true);
			bannerWebView.destroy();
		}
		
		bannerWebView = null;
		client = null;
		isPageLoaded = false;
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    synchronized WebView getBannerWebView()
	{
		Log.d("BannerWebClient", "BannerWebClient getBannerWebView");
		
		// An existing view is reloaded only if its last load did not succeed and the device is
		// online; it is returned either way, so the caller may get an unloaded banner.
		if (bannerWebView != null)
		{
			// Load page
			if (!isPageLoaded && ConnectionManager.isConnectedToInternet(this))
			{
				loadBannerPage();
			}
			Log.d("BannerWebClient", "BannerWebClient already initialized");
			return bannerWebView;
		}
		
		int pxSize = getWebViewSize();
		
		bannerWebView = new WebView(getApplicationContext());
		bannerWebView.getSettings().setJavaScriptEnabled(true);
		client = new BannerWebClient();
		
		bannerWebView.setWebViewClient(client);
		bannerWebView.getSettings().setDomStorageEnabled(true);
		// 8 * 1024 * 1024 = 8,388,608 bytes of application cache.
		bannerWebView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024); // 8m
		String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
		bannerWebView.getSettings().setAppCachePath(appCachePath);
		bannerWebView.getSettings().setAllowFileAccess(true);
		bannerWebView.getSettings().setAppCacheEnabled(true);
		bannerWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		
        // Full width and a fixed height of pxSize pixels, so the banner height does not follow its
        // content.
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pxSize);
        
        bannerWebView.setLayoutParams(params);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
        	bannerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
		
		return bannerWebView;
	}
	
	public void loadBannerPage()
	{
		if (client != null && bannerWebView != null)
		{
			// Resets the client state before each explicit load so that an earlier error cannot
			// mark the new page as failed in onPageFinished.
			client.lastTimeReceivedError = false;
			client.scaled = false;
			client.attemtps = 0;
			
			Log.d("BannerWebClient", "BannerWebClient loadBannerPage");
			loadBannerInternal();
		}
	}
	
	
	public int getWebViewSize()
	{
		// 200 dp on extra-large screens, otherwise 100 dp, converted to pixels for this device.
		int heightDp = Utils.isExtraLargeScreen(this) ? 200: 100;
		int pxSize = (int) Utils.convertDpToPixel(heightDp, this);
		Log.d("BannerWebClient", "BannerWebClient getWebViewSize " + pxSize);
		return pxSize;
	}

	private class BannerWebClient extends WebViewClient
	{
		boolean lastTimeReceivedError = false;
		boolean scaled = false;
		int attemtps = 0;
		public final int MAX_ATTEMPS_COUNT = 5;
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			Log.d("BannerWebClient", "BannerWebClient shouldOverrideUrlLoading " + url);
			// Links outside the banner list open in an external app
			if (!url.replace("/", "").contains(BANNER_URL.replace("/", "")))
			{
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// NEW_TASK is required because startActivity is called from the Application
					// context, not from an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				catch (Exception e)
				{
					e.printStackTrace();
    				Toast.makeText(AlvoVanPlayer.this, "Can't open link. Please try again later.", Toast.LENGTH_LONG).show();
				}
				
				return true;
			}
			
			return false;
		}
		
		public void onLoadResource(WebView view, String url)
		{
		}
		
		public void onPageFinished(WebView view, String url)
		{
			Log.d("BannerWebClient", "BannerWebClient onPageFinished " + url);
			Log.d("BannerWebClient", "BannerWebClient  " 
			        + view.getWidth() + " x " + view.getHeight() + " : " + view.getMeasuredWidth() + " x " + view.getMeasuredHeight());
			
			// onPageFinished also runs after a failed load, so the flag follows
			// lastTimeReceivedError instead of always becoming true.
			isPageLoaded = !lastTimeReceivedError;
			
			if (webViewLoadedListener != null)
			{
				// The Handler binds to the calling thread's looper. WebViewClient callbacks run on
				// the UI thread, so the listener runs there about 1000 ms after each finished
				// page.
				new Handler().postDelayed(webViewLoadedListener, 1000);
			}
		}
		
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			Log.d("BannerWebClient", "BannerWebClient onPageStarted " + url);
		}
		
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			Log.d("BannerWebClient", "BannerWebClient onReceivedError");
			lastTimeReceivedError = true;
			isPageLoaded = false;
		};
		
        public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error)
		{
			Log.d("BannerWebClient", "BannerWebClient onReceivedSslError");
			// cancel() stops the load on any certificate error.
			handler.cancel();
		}
	}
	
	public boolean isBannerLoaded()
	{
		return isPageLoaded;
	}
	
	private int getScale(int contentHeight)
	{
		int height = getWebViewSize();
		float val = 0;
		// For example, a 200 px view and a content height of 400 give 50.0, returned as 50. A
		// content height of 0 gives Infinity, which the int cast turns into Integer.MAX_VALUE.
		val = ((((float) height) / contentHeight) * 100f);
		Log.d("BannerWebClient", "BannerWebClient getScale " + val);
		return (int) val;
	}

	private void loadBannerInternal()
	{
		// The null checks make this a no-op after finilize and before getBannerWebView.
		if (client != null && bannerWebView != null)
		{
			bannerWebView.loadUrl(ConnectionManager.addNecesaryParamsToURL(BANNER_URL));
		}
	}

	/**
	 * Implement if you what a callback when you UI Thread
	 */
	public Runnable webViewLoadedListener;
}
