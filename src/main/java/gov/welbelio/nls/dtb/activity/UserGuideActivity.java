/*
 * Shows the user guide in a WebView under a themed toolbar with an up button. The theme is chosen
 * before super.onCreate, and the guide address comes from a string resource. MyWebViewClient opens
 * clicked links in an outside viewer. When a connection was found at creation, it hides the page
 * behind a progress bar until loading ends. The Back key walks the WebView history before leaving
 * the screen.
 */
package gov.welbelio.nls.dtb.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.util.AppUtils;

public class UserGuideActivity extends AppCompatActivity {
    /**
     * Set once in onCreate and never updated, so a connection lost or gained later does not change
     * the progress behaviour.
     */
    boolean connectionAvailable =false;
    WebView webView = null;
    private ProgressBar progress;
    Context mContext;
    
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The theme must be set before super.onCreate and setContentView to take effect; any value
    	// other than black gives the blue theme.
    	final String currentTheme = AppUtils.getCurrentTheme(this);
    	if (currentTheme.equals(AppUtils.THEME_BLACK))
    	    this.setTheme(R.style.BlackTheme);
    	else
    		this.setTheme(R.style.BlueTheme);

    	super.onCreate(savedInstanceState);
        setContentView(R.layout.bard_webview);

        Toolbar lToolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(lToolBar);
		ActionBar lActionBar = getSupportActionBar();
		lActionBar.setDisplayShowHomeEnabled(true);
		lActionBar.setIcon(R.drawable.ic_launcher);
		lActionBar.setHomeButtonEnabled(true);
		lActionBar.setDisplayHomeAsUpEnabled(true);
		lActionBar.setTitle(getString(R.string.BARD_Mobile_User_Guide));

        // The application context is used for the connection check and for reading the guide
        // address.
        mContext= getApplicationContext();
        if(AppUtils.hasConnection(mContext))
        	connectionAvailable =true;
        
		webView = (WebView) findViewById(R.id.bardWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new MyWebViewClient());
        // Appends "iPhone" to the default user agent with no separator.
        String newUA = webView.getSettings().getUserAgentString().concat("iPhone");
        webView.getSettings().setUserAgentString(newUA);
        progress= (ProgressBar) findViewById(R.id.progressBar);
		progress.setVisibility(View.GONE);
		
		webView.loadUrl(mContext.getString(R.string.userguide_filename));
		AppData.setCurrentActivity(this);
    }

    @Override
	// To handle "Back" key press event for WebView to go back to previous screen.
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through page history first and falls through to the default handling only
		// when there is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Every link passed to this overload opens in an outside app; returning true stops the
			// WebView from loading it itself.
			Intent web_intent = new Intent(Intent.ACTION_VIEW);
			web_intent.setData(request.getUrl());
			startActivity(web_intent);
			return true;
		}

		@Override
		@SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        // The page is hidden and the bar shown only when a connection was found at creation.
	        if(connectionAvailable){
	        	webView.setVisibility(View.INVISIBLE);
	        	progress.setVisibility(View.VISIBLE);
	        	progress.setProgress(0);
	        }
            super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Reverses the changes made in onPageStarted under the same condition, so the page
			// shows again once loading ends.
			if(connectionAvailable){
	            progress.setVisibility(View.GONE);
	            progress.setProgress(100);
				webView.setVisibility(View.VISIBLE);
			}
			super.onPageFinished(view, url);

		}
	}
}
