/*
 * Shows, in a WebView, the URL passed in the intent, with a toolbar title taken from another
 * extra. Subclasses supply the WebViewClient, the JavaScript setting and whether back navigation
 * is allowed. onCreate finishes at once when no server base URL is stored; otherwise it shows
 * progress, configures the view and loads the page. finish steps back through page history when
 * allowed. Because the toolbar home button calls finish, it steps back too.
 */
package via.rider.activities;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import singapore.lta.R;

import via.rider.components.CustomTextView;
import via.rider.share.AppPreferences;
import via.rider.util.ViaLogger;

/**
 * Base class for all activities which display web url.
 */
public abstract class BaseWebViewActivity extends BaseToolbarActivity {
    private View progressView;

    private String url;

    private WebView webView;

    private static final ViaLogger logger = ViaLogger.forClass(BaseWebViewActivity.class);
    private CustomTextView titleView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The views exist because super.onCreate has already set the layout returned by
        // getAppsFlyerId.
        titleView = (CustomTextView) findViewById(R.id.web_view_toolbar_title);
        titleView.setText(getIntent().getStringExtra("via.rider.activities.BaseWebViewActivity.EXTRA_ACTIVITY_TITLE"));
        progressView = findViewById(R.id.progress_layout);

        webView = (WebView) findViewById(R.id.webview);
        url = getIntent().getStringExtra("via.rider.activities.BaseWebViewActivity.EXTRA_URL_TO_LOAD");

        //No server base URL. Cancel loading.
        if (TextUtils.isEmpty((AppPreferences.getInstance(this)).getServerBaseUrl())) {
            // Closes before any WebView setup or loading happens.
            finish();
        } else {
            // Progress is shown before loading; subclasses can hide it through setProgressVisible.
            setProgressVisible(true);
            configureWebView(webView);


            logger.debug("Loading URL: " + url);
            webView.loadUrl(url);
        }
    }

    protected void setProgressVisible(boolean visible) {
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected WebView getWebView() {
        return webView;
    }

    @Override
    public void finish() {
        // When back navigation is enabled and the page has history, one page is popped and the
        // activity stays open; otherwise it closes normally.
        if (isBackNavigationEnabled() && getWebView() != null && getWebView().canGoBack()) {
            getWebView().goBack();
        } else {
            super.finish();
        }
    }

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_keyboard_arrow_left_white_24dp;
    }

    protected abstract boolean isBackNavigationEnabled();

    /**
     * Configure WebView settings.
     */
    @CallSuper
    protected void configureWebView(WebView webView) {
        // Both settings come from subclass hooks; subclasses overriding this must call super.
        this.webView.setWebViewClient(createWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(isJavaScriptEnabled());
    }

    @NonNull
    protected abstract WebViewClient createWebViewClient();

    protected abstract boolean isJavaScriptEnabled();

    @Override
    public int getAppsFlyerId() {
        // Returned as the content layout for BaseToolbarActivity, which needs it to be nonzero
        // before it sets up the toolbar.
        return R.layout.web_content;
    }

    @Override
    public int getToolbarResId() {
        return R.id.toolbar;
    }
}
