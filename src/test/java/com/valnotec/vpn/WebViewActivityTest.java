package com.valnotec.vpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void loadsTheUrlExtra() {
        Intent intent = new Intent().putExtra("url", "https://company.example/vpn/referral/how-it-works.html?webview=true");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("https://company.example/vpn/referral/how-it-works.html?webview=true", shadowOf(webView).getLastLoadedUrl());
    }
}
