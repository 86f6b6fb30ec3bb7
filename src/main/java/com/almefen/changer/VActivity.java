/*
 * Shows one of two fixed web pages in a full-screen WebView. The page is chosen by the "flg"
 * intent extra: 1 or 2 loads a page, and any other value loads nothing. onCreate builds a white
 * layout and configures the WebView settings. A WebViewClient keeps http(s) links in the view and
 * hands other links to other apps. onDestroy clears cookies and cache and destroys the WebView,
 * and onKeyDown makes Back walk through the page history.
 */
package com.almefen.changer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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

public class VActivity extends Activity implements View.OnClickListener {
    /**
     * Read once in onCreate. It defaults to 0 when the extra is missing.
     */
    private int flag;

    /**
     * Any view that has this activity as its click listener closes the screen.
     */
    public void onClick(View v) {
        finish();
    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.flag = getIntent().getIntExtra("flg", 0);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setBackgroundColor(Color.WHITE);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(linearLayout);
        webView = new WebView(this);
        linearLayout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Settings are applied in order, so a later call wins. For example, the layout algorithm
        // ends up as NARROW_COLUMNS, because the call at 361 replaces the SINGLE_COLUMN set here.
        WebSettings settings = webView.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On API 19 and above this turns on contents debugging for every WebView in the app
            // process, not just this one.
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
        // The zoom choice below uses the default display's densityDpi.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int density = metrics.densityDpi;
        WebSettings.ZoomDensity defaultZoom;
        // Zoom by density. Low gives CLOSE. TV, high and extra high give FAR. Medium and every other
        // value give MEDIUM.
        if (density == DisplayMetrics.DENSITY_LOW) {
            defaultZoom = WebSettings.ZoomDensity.CLOSE;
        } else if (density != DisplayMetrics.DENSITY_MEDIUM) {
            if (density != DisplayMetrics.DENSITY_HIGH && !(density == DisplayMetrics.DENSITY_XHIGH || density == DisplayMetrics.DENSITY_TV)) {
                defaultZoom = WebSettings.ZoomDensity.MEDIUM;
            } else {
                defaultZoom = WebSettings.ZoomDensity.FAR;
            }
        } else {
            defaultZoom = WebSettings.ZoomDensity.MEDIUM;
        }
        settings.setDefaultZoom(defaultZoom);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        // The app cache is stored in the application's cache directory.
        settings.setAppCachePath(getApplication().getCacheDir().getAbsolutePath());
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptEnabled(true);
        // The two checks are independent, and a flag can match at most one of them.
        if (this.flag == 1) {
            webView.loadUrl("https://cdn.example/resourcelabel/word/Jx3vIlZwq7yyGj9REez.html");
        }
        if (this.flag == 2) {
            webView.loadUrl("https://cdn.example/resourcelabel/word/0d1M0Uu04hMXR9IozXP.html");
        }
        // onPageFinished and onReceivedError only call super, so a failed load shows whatever the
        // WebView shows by default.
        webView.setWebViewClient(new WebViewClient() {
            public final void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
            }

            public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                super.onReceivedError(webView, webResourceRequest, webResourceError);
            }

            // contains("http") matches both http and https, and any other scheme that includes
            // those letters. Returning true stops the WebView's own loading, which is why http(s)
            // links are loaded here with loadUrl.
            public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
                try {
                    // Links with a non-http(s) scheme are handed to another app as VIEW intents,
                    // in a new task. A link with no scheme throws a NullPointerException, which
                    // closes this screen.
                    if (!Uri.parse(url).getScheme().contains("http")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        VActivity.this.startActivity(intent);
                    } else {
                        webView.loadUrl(url);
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

    /**
     * Cookies are removed through CookieSyncManager and then synced. The WebView is detached from
     * its parent before destroy(), and the field is set to null so nothing uses the destroyed view
     * afterwards.
     */
    protected void onDestroy() {
        CookieSyncManager.createInstance(getApplicationContext());
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
        if (this.webView != null) {
            this.webView.setWebChromeClient(null);
            this.webView.setWebViewClient(null);
            this.webView.getSettings().setJavaScriptEnabled(false);
            this.webView.clearCache(true);
            ((ViewGroup) this.webView.getParent()).removeView(this.webView);
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first, and Back with no history goes to
        // onBackPressed. Any other key gets its usual handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.webView.canGoBack()) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                onBackPressed();
            }
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }
}
