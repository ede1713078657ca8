package com.valnotec.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void loadsTheUrlExtra() {
        Intent intent = new Intent().putExtra("url", "https://company.example/vpn/referral/how-it-works.html?webview=true");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("https://company.example/vpn/referral/how-it-works.html?webview=true", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void loadingBarStaysUpThroughARedirect() {
        WebViewActivity.isFirstLoad = true;
        WebViewActivity.urlRedirected = false;
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", "https://legal.example/terms.html")).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        View loading = activity.findViewById(R.id.loadingPanel);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        client.onPageStarted(webView, "https://legal.example/terms.html", null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        client.onPageFinished(webView, "https://legal.example/terms.html");
        assertEquals(View.GONE, loading.getVisibility());

        // A second navigation counts as a redirect: the first finish leaves the bar up.
        client.shouldOverrideUrlLoading(webView, request("https://legal.example/a.html"));
        client.onPageStarted(webView, "https://legal.example/a.html", null);
        client.shouldOverrideUrlLoading(webView, request("https://legal.example/b.html"));
        assertEquals("https://legal.example/b.html", shadowOf(webView).getLastLoadedUrl());
        client.onPageFinished(webView, "https://legal.example/a.html");
        assertEquals(View.VISIBLE, loading.getVisibility());
        client.onPageFinished(webView, "https://legal.example/b.html");
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void aFrameInThePageNavigatesInItsOwnFrame() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", "https://legal.example/terms.html")).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("https://legal.example/frame.html", false)));
        assertEquals("https://legal.example/terms.html", shadowOf(webView).getLastLoadedUrl());
    }

    private static WebResourceRequest request(String url) {
        return request(url, true);
    }

    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
