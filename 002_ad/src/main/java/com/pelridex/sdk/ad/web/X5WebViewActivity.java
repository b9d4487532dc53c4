package com.pelridex.sdk.ad.web;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.pelridex.sdk.ad.RewardVideoAdHelper;
import com.pelridex.sdk.ad.model.AdData;

/** The landing page of a clicked ad: the "url" extra in a WebView, titled with the "title" extra. */
public class X5WebViewActivity extends Activity {
    WebView webView;
    /** The ad whose page this is, as the click left it. */
    AdData clickedAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clickedAd = RewardVideoAdHelper.getClickedAd();
        setTitle(getIntent().getStringExtra("title"));
        webView = new WebView(this);
        webView.setWebViewClient(new AdWebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onDestroy() {
        RewardVideoAdHelper.clearClickedAd();
        webView.destroy();
        super.onDestroy();
    }
}
