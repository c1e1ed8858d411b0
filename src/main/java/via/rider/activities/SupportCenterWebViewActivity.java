/*
 * Shows the support center in a WebView with JavaScript, DOM storage and file access enabled, and
 * connects the page's file-upload requests to an Android chooser activity. onShowFileChooser
 * stores the page's callback and starts the chooser intent under request code 1024;
 * onActivityResult parses the chosen URIs and passes them to that stored callback. Page start and
 * finish show and hide the progress indicator.
 */
package via.rider.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.MenuItem;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import via.rider.util.ViaLogger;

public class SupportCenterWebViewActivity extends BaseWebViewActivity {

    private static final ViaLogger logger = ViaLogger.forClass(SupportCenterActivity.class);

    /**
     * Holds the pending upload callback between onShowFileChooser and onActivityResult; it is set
     * to null once it has been answered.
     */
    public ValueCallback<Uri[]> fileChooserCallback;

    @NonNull
    @Override
    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                setProgressVisible(true);
                logger.debug("SupportWeb: page started: " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                setProgressVisible(false);
                logger.debug("SupportWeb: page finished: " + url);
            }
        };
    }

    @Override
    protected void configureWebView(WebView webView) {
        super.configureWebView(webView);

        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                logger.debug("SupportWeb: show file chooser");
                // An earlier request that is still open is answered with null, which cancels it
                // instead of leaving that page waiting.
                if (fileChooserCallback != null) {
                    fileChooserCallback.onReceiveValue(null);
                    fileChooserCallback = null;
                }

                fileChooserCallback = filePathCallback;

                try {
                    Intent intent = fileChooserParams.createIntent();
                    // EXTRA_LOCAL_ONLY set to false lets the chooser offer content that is not
                    // stored on the device.
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);

                    startActivityForResultWithSlide(intent, 1024);
                    return true;

                } catch (ActivityNotFoundException ex) {
                    // With no activity able to handle the intent, the callback is dropped, and
                    // returning false tells the WebView that no chooser was shown.
                    fileChooserCallback = null;
                    return false;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1024) {
            logger.debug("SupportWeb: on show file chooser result");
            if (fileChooserCallback != null) {
                // parseResult yields null when the chooser was cancelled, which the page receives
                // as no files chosen.
                Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                fileChooserCallback.onReceiveValue(result);
                fileChooserCallback = null;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // History is cleared before the superclass handles the home button.
            getWebView().clearHistory();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isBackNavigationEnabled() {
        return false;
    }

    @Override
    protected boolean isJavaScriptEnabled() {
        return true;
    }
}
