package com.renvolia.framework.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvolia.framework.R;
import com.renvolia.framework.utils.URIManager;

/**
 * A class that represents a web browsing activity, contains several utility functions and a title header bar with forward, back, refresh and home buttons with handlers for them
 */
public class WebPageActivity extends FrameworkActivity {

	private static final String TAG = WebPageActivity.class.getSimpleName();
	public static final int RESULT_EXIT = 1234;

	/** Current URL being used within the web activity */
	protected static String currentWebsiteURL = null;

	/** Webview component which is to display the content */
	protected WebView webView = null;

	/** Textview of the header to change according to the webpage */
	protected TextView textHeader = null;

	protected boolean setContentView = true;

	protected Activity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Do this before calling supers onCreate(savedInstanceState) (requestWindowFeature must be called before adding any content)
		if (setContentView) {
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			setContentView(R.layout.webpage);
		}

		// Call super
		super.onCreate(savedInstanceState);

		// Ensure the app is initialised
		if (app != null && app.frameworkInitialised) {

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				if (extras.getString("url") != null) {
					// The URL is kept in a static field, so a later launch without a "url" extra
					// reuses the last page opened by any instance.
					currentWebsiteURL = extras.getString("url");
				}
			}

			// Turns on the window progress indicator requested before setContentView; it is hidden
			// again once a page reports 100% progress.
			setProgressBarVisibility(true);

			// Find the webview
			webView = (WebView) findViewById(R.id.webPage);
			webView.setVerticalScrollbarOverlay(true);
			// The page stays hidden until the first load completes, so a blank or half-drawn view
			// is never shown.
			webView.setVisibility(View.INVISIBLE);
			webView.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView parent, int progress) {
					if (progress >= 100) {
						// Progress callbacks can arrive off the UI thread, so the view changes are
						// posted to it.
						runOnUiThread(new Runnable() {
							public void run() {
								ProgressBar p = (ProgressBar) findViewById(android.R.id.progress);
								if (p != null)
									p.setVisibility(View.INVISIBLE);
								if (webView != null) webView.setVisibility(View.VISIBLE);
							}
						});
					}
				}
			});
			webView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent me) {
					switch (me.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						// Taking focus on touch lets text fields in the page bring up the soft
						// keyboard.
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
					}
					// Returning false leaves scrolling, clicks and other touch handling to the
					// WebView.
					return false; // allow the webView to handle the event
									// further
				}
			});
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDomStorageEnabled(true);
			// A "user_agent" extra replaces the WebView's default user agent; without it the
			// default is kept.
			if (extras != null){
				if (extras.getString("user_agent") != null){
					webSettings.setUserAgentString(extras.getString("user_agent"));
				}
			}
			
			// Without this client, links would open in an outside browser instead of inside this
			// activity.
			webView.setWebViewClient(new MyWebViewClient());
		} else {

			// Finish
			finish();
		}

	}
	/**
	 * class for overriding the webviews standard behavior of opening another browser when a link is clicked.
	 * it is overridden for the the custom schemas - 'skype','facetime' and any other custom schemas that might be encountered
	 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {			
			//check if url uses the 'http' or 'https' scheme. if it does then load the url as normal
			String scheme = Uri.parse(url).getScheme();
			// Only http and https links load in this WebView; every other scheme is handed to
			// URIManager to build an intent.
			if("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)){
				view.loadUrl(url);
			}
			//else create action_view uri's for the custom url's (which open different apps for skype, facetime, etc). pass them to the uri manager
			else{
				Intent i = null;
				// "%20" is turned back into spaces before the URI is handed over.
				i = URIManager.actionURI(url.replace("%20", " "), null, null); 
				if(i!=null){
					try{
						// Request code 2 is also used by the external button; onActivityResult
						// closes this activity if no page was ever loaded.
						startActivityForResult(i, 2);
					}catch(Exception e){}
				}
			}
			// Always true, so the WebView never handles a link itself, whatever its scheme.
			return true;        
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			// The back button icon is refreshed after each page load to show whether history
			// exists.
			ImageButton i = (ImageButton) findViewById(R.id.btnWebBack);
			if (i != null) {
				if (view.canGoBack()) {
					i.setImageResource(R.drawable.tab_prev);
				} else {
					i.setImageResource(R.drawable.tab_prev_disabled);
				}
			}
		}
    }
	@Override
	public void onStart() {

		// Call super
		super.onStart();

		// Load the start URL on the webview (if not already set)
		if (webView.getUrl() == null) {
			webView.loadUrl(currentWebsiteURL);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// If going back then don't exit the activity but navigate back within the webview
		boolean ret = false;
		// Back first walks the WebView history; the activity finishes only once there is no page
		// to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// First check if the webview can go back
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
			ret = true;
		} else {
			// Process normally
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * Click handler for the back button - move up one page in the web history and disable or enable the button in the header accordingly
	 * 
	 * @param view
	 */
	public void onWebBackButtonListener(View view) {
		if (webView.canGoBack()) {
			ProgressBar p = (ProgressBar) findViewById(android.R.id.progress);
			if (p != null)
				p.setVisibility(View.VISIBLE);
			webView.goBack();
			ImageButton i = (ImageButton) findViewById(R.id.btnWebBack);
			// canGoBack is checked right after goBack, before navigation finishes, to pick the
			// enabled or disabled icon.
			if (webView.canGoBack()) {
				i.setImageResource(R.drawable.tab_prev);
			} else {
				i.setImageResource(R.drawable.tab_prev_disabled);
			}
		}
	}

	/**
	 * Click handler for the FORWARD button - move down one page in the web history
	 * 
	 * @param view
	 */
	public void onWebForwardButtonListener(View view) {
		if (webView.canGoForward()) {
			ProgressBar p = (ProgressBar) findViewById(android.R.id.progress);
			if (p != null)
				p.setVisibility(View.VISIBLE);
			webView.goForward();
		}
	}

	/**
	 * Click handler for the REFRESH button - refresh the current page
	 * 
	 * @param view
	 */
	public void onWebRefreshButtonListener(View view) {
		ProgressBar p = (ProgressBar) findViewById(android.R.id.progress);
		if (p != null)
			p.setVisibility(View.VISIBLE);
		webView.reload();
	}

	/**
	 * Click handler for the HOME button - return to the initial page when opening the web browser
	 * 
	 * @param view
	 */
	public void onWebHomeButtonListener(View view) {
		ProgressBar p = (ProgressBar) findViewById(android.R.id.progress);
		if (p != null)
			p.setVisibility(View.VISIBLE);
		// Clearing history makes the home page the start of the back stack, so back from it
		// finishes the activity.
		webView.clearHistory();
		webView.loadUrl(currentWebsiteURL);
	}
	
	/**
	 * Event listener for external button, opens the current URL in third party application
	 * 
	 * @param view
	 */
	public void onWebExternalButtonListener(View view) {
		Intent i=null;
		i = URIManager.actionURI(webView.getUrl().replace("%20", " "), null, null);
		if(i!=null){
			try{
				startActivityForResult(i, 2);
			}catch(Exception e){}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// If nothing was ever loaded here, for example when the start URL went straight to an
		// outside app, this activity is closed when that app returns.
		if (webView.getOriginalUrl() == null) {
			finish();
		}

	}

}
