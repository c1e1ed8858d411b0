/*
 * Shows legal-agreement pages in a web view with JavaScript and pinch zoom, and intercepts links
 * inside them. The custom WebViewClient routes each tapped URL: privacy-policy and terms-of-use
 * links reopen this same activity on the link held in riderConfigurationRepository, PDFs are
 * reloaded through an embedded viewer, and mailto and tel links go out as Android intents.
 * Anything else gets the default WebViewClient handling, which lets the web view load it in place.
 * The public static createEmailIntent builds the send-mail intent.
 */
package via.rider.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import singapore.lta.R;

import via.rider.util.ViaLogger;

public class LegalAgreementsWebViewActivity extends BaseWebViewActivity {

    private static final ViaLogger logger = ViaLogger.forClass(LegalAgreementsWebViewActivity.class);

    @Override
    protected WebViewClient createWebViewClient() {
        // Hides the progress indicator when a page finishes loading; returning true from
        // shouldOverrideUrlLoading tells the web view the app has handled the link itself.
        return new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                setProgressVisible(false);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (TextUtils.isEmpty(url)) {
                    // if url is empty, drop the custom client and fall back to the default handling
                    getWebView().setWebViewClient(null);

                    // With the client removed, the base WebViewClient answers false, so the web
                    // view handles the load itself.
                    return super.shouldOverrideUrlLoading(view, url);
                } else if (url.contains("http://rides.example/privacy-policy")) {
                    // Finishes this screen and starts a fresh one on the configured policy link,
                    // so the matched page is not loaded here.
                    openPrivacyPolicy();
                    return true;
                } else if (url.contains("http://rides.example/terms-of-use")) {
                    openTermsOfUse();
                    return true;
                } else if (url.contains(".pdf")) {
                    // links to .pdf files are shown with the Google Docs viewer.

                    getWebView().loadUrl("https://docs.google.com/gview?embedded=true&url=" + url);
                    // Returning true stops the original PDF URL from loading, since the viewer URL
                    // was loaded instead.
                    return true;
                } else if (url.startsWith("mailto:")) {
                    // if the link starts with mail to, we will open the email intent.
                    MailTo mailTo = MailTo.parse(url);

                    // Each part comes from the parsed mailto URL; parts missing from the link come
                    // back null, and a null cc is handled in createEmailIntent.
                    String subject = mailTo.getSubject();
                    String emailTo = mailTo.getTo();
                    String body = mailTo.getBody();
                    String cc = mailTo.getCc();

                    Intent intent = createEmailIntent(LegalAgreementsWebViewActivity.this, emailTo, subject, body, cc);
                    // Without a mail app the failure is only logged and the link still counts as
                    // handled.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        logger.info("No app found to send email");
                    }
                    return true;
                } else if (url.startsWith("tel:")) {
                    // if the link starts with tel, we will open the generic dial intent.

                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                // Plain links fall through to the default, which returns false so the page loads
                // inside this web view.
                return super.shouldOverrideUrlLoading(view, url);
            }
        };
    }

    @Override
    protected boolean isBackNavigationEnabled() {
        return true;
    }

    @Override
    protected void configureWebView(WebView webView) {
        super.configureWebView(webView);
        // Enables pinch zoom through the built-in controls while hiding the on-screen zoom
        // buttons.
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setBuiltInZoomControls(true);
    }

    @Override
    protected boolean isJavaScriptEnabled() {
        return true;
    }

    /**
     * Builds an ACTION_SEND intent for one recipient; the message/rfc822 type makes it resolve to
     * apps that handle mail, and the cc extra is only an array when a cc address is given.
     */
    public static Intent createEmailIntent(Context context, String emailTo, String subject, String body, String cc) {
        logger.info("Open email");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // EXTRA_CC expects an array of addresses
        intent.putExtra(Intent.EXTRA_CC, cc != null ? new String[]{cc} : null);
        intent.setType("message/rfc822");

        return intent;
    }

    public void openTermsOfUse() {
        logger.info("Open terms of use");
        Intent intent = new Intent(this, LegalAgreementsWebViewActivity.class);
        // The title and URL extras configure the new instance, which loads the terms-of-use link
        // from the rider configuration.
        intent.putExtra("via.rider.activities.BaseWebViewActivity.EXTRA_ACTIVITY_TITLE", getResources().getString(R.string.terms_of_use_title));
        intent.putExtra("via.rider.activities.BaseWebViewActivity.EXTRA_URL_TO_LOAD", riderConfigurationRepository.getTermsOfUseLink());

        // Finishing before the slide transition replaces this page instead of stacking another
        // copy on the back stack.
        finish();
        startActivityWithSlide(intent);
    }

    public void openPrivacyPolicy() {
        logger.info("Open privacy policy");
        Intent intent = new Intent(this, LegalAgreementsWebViewActivity.class);
        intent.putExtra("via.rider.activities.BaseWebViewActivity.EXTRA_URL_TO_LOAD", riderConfigurationRepository.getPrivacyPolicyLink());
        intent.putExtra("via.rider.activities.BaseWebViewActivity.EXTRA_ACTIVITY_TITLE", getResources().getString(R.string.privacy_policy_title));

        finish();
        startActivityWithSlide(intent);
    }
}
