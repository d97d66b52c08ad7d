/*
 * Opens the BARD website in an embedded WebView that is already signed in, by posting the stored
 * user's credentials as form data to the address of the currently selected API server. onCreate
 * applies the theme and sets up the toolbar, web view, progress bar and URL label. It then picks
 * the target address by comparing AppUtils.getApiServer with each server-name string.
 * MyWebViewClient keeps a link inside the WebView only when its host matches the host string for
 * that same server, and hands every other link to an external ACTION_VIEW intent. It also swaps
 * the progress bar and the web view around each page load. The back key steps through web history
 * before it leaves the screen.
 */
package gov.welbelio.nls.dtb.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.HelpScreen;
import gov.welbelio.nls.dtb.model.UserInfo;
import gov.welbelio.nls.dtb.security.SecurityUtil;
import gov.welbelio.nls.dtb.util.AppUtils;

@SuppressWarnings("deprecation") public class BrowseBardActivity extends AppCompatActivity {
  WebView webView = null;
  TextView urlView = null;
  private ProgressBar progress;
  Context mContext;
  private Menu menu;

  @Override public void onCreate(Bundle savedInstanceState) {
    // The theme is set before super.onCreate so that it applies when the views are inflated.
    String themeColor = AppUtils.getCurrentTheme(this);
    if (themeColor.equals(AppUtils.THEME_BLACK)) {
      this.setTheme(R.style.BlackTheme);
    } else {
      this.setTheme(R.style.BlueTheme);
    }
    super.onCreate(savedInstanceState);
    setContentView(R.layout.bard_webview);

    // add toolbar
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    // This is not null here because setSupportActionBar has just installed the toolbar.
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayShowHomeEnabled(true);
    actionBar.setIcon(R.drawable.ic_launcher);
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle("BARD website");
    this.invalidateOptionsMenu();
    HelpScreen.CURRENT_SCREEN_ID = "browse_bard_help";
    webView = findViewById(R.id.bardWebView);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new MyWebViewClient(this));
    // Report the web view as a mobile device
    String ua = webView.getSettings().getUserAgentString().concat("iPhone");
    webView.getSettings().setUserAgentString(ua);
    // The page stays hidden until onPageFinished reveals it, and progress starts at 0 out of a
    // maximum of 100.
    webView.setVisibility(View.INVISIBLE);
    progress = findViewById(R.id.progressBar);
    progress.setMax(100);
    progress.setProgress(0);
    urlView = findViewById(R.id.bardUrl);
    // Set url text of website, but hide it unless an API server is selected.
    urlView.setText("");
    // The preference defaults to "Off" when it has never been set. The label is hidden only for
    // that value.
    String api_server = PreferenceConnector.readString(getApplicationContext(),
        "api_server_selection_value", "Off");
    if (api_server.equals("Off")) {
      urlView.setVisibility(View.GONE);
    } else {
      urlView.setVisibility(View.VISIBLE);
    }
    UserInfo userInfo = SecurityUtil.getLoggedInUser(getApplicationContext());
    // Uri.encode percent-escapes the username and password so that characters such as & or =
    // cannot break the form fields; for example, "a&b" is sent as "a%26b".
    String postData = "loginid=" + Uri.encode(userInfo.getUsername()) + "&password="
        + Uri.encode(userInfo.getPassword()) + "&submit=Login";
    byte[] byte_array;
    // getBytes with no argument uses the platform's default charset to build the POST body.
    byte_array = postData.getBytes();
    
    // If the server name matches none of the six strings, nothing is posted, so the web view stays
    // invisible and the progress bar stays at 0.
    String api_server_text = AppUtils.getApiServer(this);
    if (api_server_text.equals(getString(R.string.apiServerProduction_text))) {
      webView.postUrl(getString(R.string.nls_browse_bard), byte_array);
    } else if (api_server_text.equals(getString(R.string.apiServerPractice_text))) {
      webView.postUrl(getString(R.string.nls_browse_bard_pratice), byte_array);
    } else if (api_server_text.equals(getString(R.string.apiServerStaging_text))) {
      webView.postUrl(getString(R.string.nls_browse_bard_staging), byte_array);
    } else if(api_server_text.equals(getString(R.string.apiServerStagingPractice_text))) {
      webView.postUrl(getString(R.string.nls_browse_bard_staging_practice), byte_array);
    } else if (api_server_text.equals(getString(R.string.apiServerTest_text))) {
      webView.postUrl(getString(R.string.nls_browse_bard_test), byte_array);
    } else if (api_server_text.equals(getString(R.string.apiServerDevelopment_text))) {
      webView.postUrl(getString(R.string.nls_browse_bard_development), byte_array);
    }
    AppData.setCurrentActivity(this);
  }

  /**
   * Reuses the bookshelf book menu and hides four of its entries that do not apply here. Help and
   * refresh are handled in onOptionsItemSelected.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    this.menu = menu;
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.bookshelf_book_options, menu);

    // Hide the bookshelf options that do not apply here
    if (menu != null) {
      menu.findItem(R.id.menu_createfolder).setVisible(false);
      menu.findItem(R.id.menu_rename).setVisible(false);
      menu.findItem(R.id.menu_delete).setVisible(false);
      menu.findItem(R.id.menu_moveto).setVisible(false);
    }
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Returns true for every item, including ones that are not handled. The toolbar's home arrow
   * calls onBackPressed directly, so unlike the hardware back key it does not walk the web history
   * first.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {

    // Handle item selection
    switch (item.getItemId()) {
      case R.id.help:
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
        break;
      case R.id.refresh:
        webView.reload();
        break;
      case android.R.id.home:
        this.onBackPressed();
        break;
      default:
    }
    return true;
  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Only when the WebView has no earlier page does the key fall through to the default handling,
    // which closes the screen.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Reads the API server again on every navigation, so a change to that setting affects the links
   * that follow.
   */
  private class MyWebViewClient extends WebViewClient {

    Context context;

    public MyWebViewClient(Context context) {
      this.context = context;
    }

    /**
     * This is the string-based callback. The WebResourceRequest overload below repeats the same
     * checks, and the two must be kept in step. Returning true means the link was sent to an
     * external app, and false lets the WebView load it. For example, with production selected, a
     * link on the nls_bard_url_host_prod host loads inline and any other host opens outside. A URL
     * with no host gives null from getHost, which never equals the host string, so that link also
     * goes outside.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      //API server string
      String api_server_text = AppUtils.getApiServer(context);
      //If the url is not on the selected BARD host, launch browser
      if(api_server_text.equals(getString(R.string.apiServerProduction_text))) {
        if (!getString(R.string.nls_bard_url_host_prod).equals(Uri.parse(url).getHost())) {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          startActivity(intent);
          return true;
        }
      }
      else if(api_server_text.equals(getString(R.string.apiServerPractice_text))) {
        if (!getString(R.string.nls_bard_url_host_practice).equals(Uri.parse(url).getHost())) {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          startActivity(intent);
          return true;
        }
      }
      else if(api_server_text.equals(getString(R.string.apiServerStaging_text))) {
        if (!getString(R.string.nls_bard_url_host_staging).equals(Uri.parse(url).getHost())) {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          startActivity(intent);
          return true;
        }
      }
      else if(api_server_text.equals(getString(R.string.apiServerStagingPractice_text))) {
        if (!getString(R.string.nls_bard_url_host_staging_practice).equals(Uri.parse(url).getHost())) {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          startActivity(intent);
          return true;
        }
      }
      else if(api_server_text.equals(getString(R.string.apiServerTest_text))) {
        if (!getString(R.string.nls_bard_url_host_test).equals(Uri.parse(url).getHost())) {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          startActivity(intent);
          return true;
        }
      }
      else if(api_server_text.equals(getString(R.string.apiServerDevelopment_text))) {
        if (!getString(R.string.nls_bard_url_host_development).equals(Uri.parse(url).getHost())) {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          startActivity(intent);
          return true;
        }
      }
      else {
        // An unrecognised server name sends every link outside the WebView.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
        return true;
      }
      return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest url) {
      //API Server Value
      String api_server_text = AppUtils.getApiServer(context);
      // The request's URL is turned into a string so that the same host comparison as the string
      // overload can be applied.
      String url_text = url.getUrl().toString();

      //If the url is not on the selected BARD host, launch browser
      if(api_server_text.equals(getString(R.string.apiServerProduction_text))) {
        if (!getString(R.string.nls_bard_url_host_prod).equals(Uri.parse(url_text).getHost())) {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_text));
          startActivity(intent);
          return true;
        }
      }
      else if(api_server_text.equals(getString(R.string.apiServerPractice_text))) {
        if (!getString(R.string.nls_bard_url_host_practice).equals(Uri.parse(url_text).getHost())) {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_text));
          startActivity(intent);
          return true;
        }
      }
      else if(api_server_text.equals(getString(R.string.apiServerStaging_text))) {
        if (!getString(R.string.nls_bard_url_host_staging).equals(Uri.parse(url_text).getHost())) {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_text));
          startActivity(intent);
          return true;
        }
      }
      else if(api_server_text.equals(getString(R.string.apiServerStagingPractice_text))) {
        if (!getString(R.string.nls_bard_url_host_staging_practice).equals(Uri.parse(url_text).getHost())) {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_text));
          startActivity(intent);
          return true;
        }
      }
      else if(api_server_text.equals(getString(R.string.apiServerTest_text))) {
        if (!getString(R.string.nls_bard_url_host_test).equals(Uri.parse(url_text).getHost())) {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_text));
          startActivity(intent);
          return true;
        }
      }
      else if(api_server_text.equals(getString(R.string.apiServerDevelopment_text))) {
        if (!getString(R.string.nls_bard_url_host_development).equals(Uri.parse(url_text).getHost())) {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_text));
          startActivity(intent);
          return true;
        }
      }
      else {
        // As in the string overload, an unknown server name means no link stays in the WebView.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_text));
        startActivity(intent);
        return true;
      }
      return false;
    }

    /**
     * Shows the loaded page and hides the progress bar. The final URL goes into the label, which
     * can be seen only when an API server is selected.
     */
    @Override public void onPageFinished(WebView view, String url) {
      progress.setVisibility(View.GONE);
      progress.setProgress(100);
      webView.setVisibility(View.VISIBLE);
      urlView.setText(url);
      super.onPageFinished(view, url);
    }

    /**
     * Runs at the start of each new page load, including redirects, and hides the page again until
     * it finishes.
     */
    @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
      webView.setVisibility(View.INVISIBLE);
      progress.setVisibility(View.VISIBLE);
      progress.setProgress(0);
      urlView.setText(url);
      super.onPageStarted(view, url, favicon);
    }
  }

}
