/*
 * Shows the page from the "url" intent extra with JavaScript on, and the up button closes the
 * activity. Main-frame navigations load in this same WebView. Two static flags shared by the
 * client callbacks keep the loading panel up while one page redirects to another, and hide it only
 * when a page finishes with no pending redirect.
 */
package com.valnotec.vpn;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class WebViewActivity extends BaseActivity {
    /**
     * Static, so both flags carry over to the next instance of this activity too.
     */
    static boolean isFirstLoad = true;
    static boolean urlRedirected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.general_layout_webview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView mTitle = (TextView) findViewById(R.id.toolbarTitle);
        mTitle.setText("");

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        WebView webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A frame inside the page navigates in its own frame.
                if (!request.isForMainFrame()) {
                    return false;
                }

                // A navigation after the first page has started counts as a redirect;
                // onPageFinished then keeps the bar up once and clears the flag.
                if (!isFirstLoad) {
                    urlRedirected = true;
                }
                isFirstLoad = false;

                String url = request.getUrl().toString();
                // Loading the URL here and returning true keeps the navigation inside this
                // WebView.
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                isFirstLoad = false;
                showLoadingBar(R.id.loadingPanel);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Plain load: onPageStarted sets isFirstLoad false, then here urlRedirected is
                // false, so isFirstLoad becomes true and the bar hides. With a redirect,
                // isFirstLoad stays false, the flag is cleared and the bar stays until the next
                // finish.
                if (!urlRedirected) {
                    isFirstLoad = true;
                }
                if (!isFirstLoad || urlRedirected) {
                    urlRedirected = false;
                } else {
                    hideLoadingBar(R.id.loadingPanel);
                }
            }
        });
        String url = getIntent().getStringExtra("url");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
