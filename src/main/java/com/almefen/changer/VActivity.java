package com.almefen.changer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

/**
 * Shows one of two fixed pages in a full-screen WebView, chosen by the "flg" extra. With any other
 * value, nothing loads.
 */
public class VActivity extends Activity implements View.OnClickListener {
    private int flag;

    public void onClick(View v) {
        finish();
    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.flag = getIntent().getIntExtra("flg", 0);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setBackgroundColor(-1);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        setContentView(linearLayout);
        webView = new WebView(this);
        android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(-1, -1);
        linearLayout.addView(webView, layoutParams);
        WebSettings settings = webView.getSettings();
        if (Build.VERSION.SDK_INT >= 19) {
            // Remote debugging of WebView content is turned on for the whole app on API 19 and
            // later.
            WebView.setWebContentsDebuggingEnabled(true);
        }
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int i = metrics.densityDpi;
        WebSettings.ZoomDensity defaultZoom;
        // Zoom by density. 120 gives CLOSE. 213, 240 and 320 give FAR. 160 and every other value
        // give MEDIUM.
        if (i == 120) {
            defaultZoom = WebSettings.ZoomDensity.CLOSE;
        } else if (i != 160) {
            if (i != 240 && !(i == 320 || i == 213)) {
                defaultZoom = WebSettings.ZoomDensity.MEDIUM;
            } else {
                defaultZoom = WebSettings.ZoomDensity.FAR;
            }
        } else {
            defaultZoom = WebSettings.ZoomDensity.MEDIUM;
        }
        settings.setDefaultZoom(defaultZoom);
        // This replaces the SINGLE_COLUMN set earlier. Several other settings are repeated with
        // the same values.
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCachePath(getApplication().getCacheDir().getAbsolutePath());
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptEnabled(true);
        if (this.flag == 1) {
            webView.loadUrl("https://cdn.example/resourcelabel/word/Jx3vIlZwq7yyGj9REez.html");
        }
        if (this.flag == 2) {
            webView.loadUrl("https://cdn.example/resourcelabel/word/0d1M0Uu04hMXR9IozXP.html");
        }
        webView.setWebViewClient(new WebViewClient() {
            public final void onPageFinished(WebView webView, String str) {
                super.onPageFinished(webView, str);
            }

            public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                super.onReceivedError(webView, webResourceRequest, webResourceError);
            }

            public final boolean shouldOverrideUrlLoading(WebView webView, String str) {
                Intent intent;
                try {
                    // Links with a non-http(s) scheme are handed to another app as VIEW intents.
                    // 268435456 is FLAG_ACTIVITY_NEW_TASK. A link with no scheme throws a
                    // NullPointerException, which closes this screen.
                    if (!Uri.parse(str).getScheme().contains("http")) {
                        intent = new Intent("android.intent.action.VIEW", Uri.parse(str));
                        intent.addFlags(268435456);
                        VActivity.this.startActivity(intent);
                    } else {
                        webView.loadUrl(str);
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    VActivity.this.finish();
                    return false;
                }
            }
        });
    }

    private WebView webView;

    protected void onDestroy() {
        // Clears all WebView cookies for the app, not only the ones from this page.
        CookieSyncManager.createInstance(getApplicationContext());
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
        WebView webView = this.webView;
        if (webView != null) {
            webView.setWebChromeClient(null);
            this.webView.setWebViewClient(null);
            this.webView.getSettings().setJavaScriptEnabled(false);
            this.webView.clearCache(true);
            ((ViewGroup) this.webView.getParent()).removeView(this.webView);
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        // Key 4 is KEYCODE_BACK. Back steps through the WebView history first, and Back with no
        // history goes to onBackPressed. Any other key gets its usual handling.
        if (i != 4 || !this.webView.canGoBack()) {
            if (i == 4) {
                onBackPressed();
            }
            return super.onKeyDown(i, keyEvent);
        }
        this.webView.goBack();
        return true;
    }
}
