package gov.welbelio.nls.dtb;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Host fix: Robolectric's WebView loads no page. On a device postUrl sends the form and the page loads;
 * here the form is posted over HTTP (to the library-service stand-in) and the client hears the page start
 * and finish, as a browser engine tells it.
 */
@Implements(WebView.class)
public class ShadowPostingWebView extends ShadowWebView {
    @RealObject
    private WebView web;
    private String postedForm;
    private String page;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedForm = new String(postData, StandardCharsets.UTF_8);
        if (getWebViewClient() != null) getWebViewClient().onPageStarted(web, url, null);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(postData);
            }
            page = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            page = null;
        }
        if (getWebViewClient() != null) getWebViewClient().onPageFinished(web, url);
    }

    /** The form the page was asked with. */
    public String getPostedForm() {
        return postedForm;
    }

    /** The page that answered, or null when none did. */
    public String getPage() {
        return page;
    }
}
