/*
 * Downloads a share configuration from the server through GetShareConfigurations and then offers
 * share and page-opening actions built from it. Every constructor starts the request at once and
 * shows an optional progress view in place of the content view until the response or error
 * arrives. A successful response merges its key/value map into shareConfiguration and stores the
 * share message. Each share method (SMS, email, Facebook, Twitter, WhatsApp, chooser) and page
 * opener (Facebook, Twitter) reads its keys from that map, and most fall back to string resources
 * when a key is absent. Calls made before loading finishes therefore see an empty map.
 */
package via.rider.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.facebook.share.model.ShareLinkContent;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.frontend.account.AccountSession;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.frontend.error.TException;
import via.rider.frontend.request.GetShareConfigurations;
import via.rider.frontend.response.AccountResponse;
import via.rider.frontend.response.ShareConfigMessage;
import via.rider.listeners.RequestListener;
import via.rider.repository.CityRepository;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.DeviceInfo;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

public class ShareHelper {

    /**
     * Static logger; used by tryShareIntentHandlers to record each composer handler that fails to
     * start.
     */
    private static final ViaLogger logger = ViaLogger.forClass(ShareHelper.class);

    /**
     * Starts the share intents and shows the error dialogs; it must be assigned before
     * loadShareConfiguration runs, because that method reads this field rather than its parameter.
     */
    private Activity activity;
    private String shareMessage;
    private AppPreferences appPreferences;
    private CityRepository cityRepository;

    /**
     * Server-supplied share texts and URLs keyed by names such as "share_via_sms". It stays empty
     * until a load succeeds and is only added to, never cleared.
     */
    private Map<String, String> shareConfiguration = new HashMap<>();

    private View progressView;
    private View contentView;

    /**
     * Set on each load and read later by the error callback, so it applies to the most recent
     * request.
     */
    private boolean showErrorToast = true;

    /**
     * True only after a successful response; an error leaves it unchanged.
     */
    private boolean shareConfigLoaded = false;

    public ShareHelper(Activity activity, AccountSession accountSession) {
        // Both views are null here, so showLoading and hideLoading change nothing.
        this(activity, accountSession, null, null);
    }

    public ShareHelper(Activity activity, AccountSession accountSession, View progressView,
                       View contentView) {
        // Delegates with showErrorToast false, so generic API errors are shown in a dialog.
        this(activity, accountSession, progressView, contentView, false);

    }

    public ShareHelper(Activity activity, AccountSession accountSession, View progressView,
                       View contentView, RequestListener requestListener) {
        this.progressView = progressView;
        this.contentView = contentView;
        // Fields are set before the load because loadShareConfiguration and its callbacks use
        // this.activity and the two views.
        this.activity = activity;

        // Passes showErrorToast as false together with the listener.
        loadShareConfiguration(activity, accountSession, false, requestListener);
    }

    public ShareHelper(Activity activity, AccountSession accountSession, View progressView,
                       View contentView, boolean showErrorToast) {
        this.progressView = progressView;
        this.contentView = contentView;
        this.activity = activity;

        loadShareConfiguration(activity, accountSession, showErrorToast);

    }

    public void loadShareConfiguration(final Activity activity, AccountSession accountSession,
                                        boolean showErrorToast, final RequestListener requestListener) {

        // Stored on the instance so the asynchronous error callback sees the value for this
        // request.
        this.showErrorToast = showErrorToast;

        // Both helpers are built from the activity field, not from the activity parameter.
        appPreferences = AppPreferences.getInstance(this.activity);
        cityRepository = new CityRepository(this.activity);

        // Swaps the content view for the progress view; the response and error callbacks both call
        // hideLoading to undo this.
        showLoading();

        // The city id is sent only when the application has a last known location; otherwise null
        // is passed.
        GetShareConfigurations request = new GetShareConfigurations(
                accountSession,
                ViaRiderApplication.getInstance().hasLastKnownLocation() ?
                        cityRepository.getCity().getCityId() :
                        null,
                new DeviceInfo(this.activity).getInfo(),
                new ResponseListener<ShareConfigMessage>() {
                    @Override
                    public void onResponse(ShareConfigMessage response) {
                        hideLoading();
                        if (response.getShareConfiguration() != null) {
                            // putAll merges rather than replaces: if a first load set
                            // "referral_code" and a second response lacks it, the old value is
                            // kept.
                            shareConfiguration.putAll(response.getShareConfiguration());
                        }

                        shareMessage = response.getShareMassage();

                        // Set after the map and message are stored, so a caller that sees
                        // isConfigLoaded true can read both.
                        shareConfigLoaded = true;

                        // The listener is optional; the RequestListener constructor and the
                        // four-argument load are the only entry points that supply one.
                        if (requestListener != null) {
                            requestListener.onSuccess(response);
                        }

                    }
                },                                                                                       new ErrorListener() {
            @Override
            public void onErrorResponse(APIError error) {
                hideLoading();

                // Rethrowing the error lets the catch clauses dispatch on its runtime type; the
                // narrower AuthError and TException come before the general APIError clause.
                try {
                    throw error;
                } catch (AuthError authError) {
                    // An auth error logs the user out and records the endpoint as the logout
                    // reason.
                    AnalyticsEvents.logLogout("auth_error", "/account/rider/share/get");
                    UiHelper.logout(ShareHelper.this.activity);
                } catch (TException e) {
                    AlertDialogs.showMessageDialog(ShareHelper.this.activity,
                            e.getMessage());
                } catch (APIError apiErr) {
                    // A generic API error shows a dialog only when showErrorToast is false. An
                    // empty message is replaced by the error_server string.
                    if (!ShareHelper.this.showErrorToast) {
                        String msg = TextUtils.isEmpty(error.getMessage()) ?
                                ShareHelper.this.activity.getString(R.string.error_server) :
                                error.getMessage();
                        AlertDialogs.showMessageDialog(ShareHelper.this.activity, msg);
                    }
                }

                // The listener is told of every error, after the type-specific handling above.
                if (requestListener != null) {
                    requestListener.onError(error);
                }

            }
        });

        request.send();

    }

    /**
     * Both views are optional, so each is null-checked; with neither set, loading is invisible.
     */
    private void showLoading() {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }

        if (contentView != null) {
            contentView.setVisibility(View.GONE);
        }
    }

    private void hideLoading() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }

        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Convenience overload with no listener.
     */
    public void loadShareConfiguration(Activity activity, AccountSession accountSession,
                                       boolean showErrorToast) {

        loadShareConfiguration(activity, accountSession, showErrorToast, null);
    }

    /**
     * Lets callers check whether share texts come from the server or will fall back to resources.
     */
    public boolean isConfigLoaded() {
        return shareConfigLoaded;
    }

    /**
     * Retrieve referral code from configuration downloaded from server
     *
     * @return referral code
     */
    public String getReferralCode() {
        // Returns null until a configuration containing "referral_code" has loaded.
        return shareConfiguration.get("referral_code");

    }

    /**
     * Share message via sms
     */
    public void shareViaSms() {

        try {
            // "smsto:" with no number opens the messaging app with an empty recipient; the body
            // travels in the "sms_body" extra.
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
            // formatShareBody supplies the referral fallback body when "share_via_sms" is missing
            // or empty.
            sendIntent.putExtra("sms_body", formatShareBody(shareConfiguration.get("share_via_sms")));
            sendIntent.putExtra("compose_mode", true);
            activity.startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            AlertDialogs.showMessageDialog(activity,
                                           activity.getString(R.string.error_no_sendsms_activity));
        } catch (Exception e) {
            AlertDialogs.showMessageDialog(activity,
                                           activity.getString(R.string.general_sharing_exception));
        }
    }

    /**
     * Share promo code by email
     */
    public void shareViaEmail() {

        String body = formatShareBody(shareConfiguration.get("share_via_email_body"));

        String subject = shareConfiguration.get("share_via_email_subject");
        // Only a missing subject uses the fallback resource; an empty string from the server is
        // sent as is.
        if (subject == null) {
            subject = activity.getResources().getString(R.string.refer_friend_fallback_subject);
        }
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SENDTO);
            // setData below clears this type, so the intent is matched on the mailto: scheme
            // alone.
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, body);
            sharingIntent.setData(Uri.parse("mailto:"));
            // Starts the mail app as a new task.
            sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(sharingIntent);
        } catch (ActivityNotFoundException e) {
            AlertDialogs.showMessageDialog(activity,
                                           activity.getString(R.string.error_no_sendmail_activity));
        } catch (Exception e) {
            AlertDialogs.showMessageDialog(activity,
                                           activity.getString(R.string.general_sharing_exception));
        }
    }

    /**
     * Share promo code to Facebook
     */
    public void shareOnFacebook(@NonNull Activity activity) {

        // Uses the activity argument, not the field, to host the SDK dialog.
        com.facebook.share.widget.ShareDialog shareDialog = new com.facebook.share.widget.ShareDialog(activity);

        // canShow reports whether the Facebook SDK can present link content; otherwise the native
        // composer is tried instead.
        if (com.facebook.share.widget.ShareDialog.canShow(ShareLinkContent.class)) {
            // The quote is the general Facebook text, and the content URL is parsed from the
            // promo-code text or its resource fallback.
            ShareLinkContent linkContent =
                    new ShareLinkContent.Builder().setQuote(getFacebookShareText())
                            .setContentUrl(Uri.parse(getFacebookPromoShareText())).build();
            shareDialog.show(linkContent);
        } else {
            shareViaFacebookComposer();
        }
    }


    /**
     * Share promo code to Facebook if Facebook app is installed. <br/><br/>
     * Launch Facebook app with promo code pre-filled. If no Facebook app is installed,
     * {@link via.rider.share.ShareHelper#openFacebookUrl()} is used
     */
    public void shareViaFacebookComposer() {

        try {
            // Candidate composer activities inside the Facebook app, tried in list order.
            final List<String> compatible_receivers = new LinkedList<>();
            // composer class names that accept a plain text share intent
            compatible_receivers.add("com.facebook.katana.activity.composer.ImplicitShareIntentHandler");
            compatible_receivers.add("com.facebook.composer.shareintent.ImplicitShareIntentHandler");
            compatible_receivers.add("com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias");
            // Throws ActivityNotFoundException when no candidate starts, which leads to opening
            // the Facebook page URL instead.
            tryShareIntentHandlers("com.facebook.katana",
                                   compatible_receivers,
                                   getFacebookShareText());
        } catch (ActivityNotFoundException e) {
            openFacebookUrl();
        } catch (Exception e) {
            AlertDialogs.showMessageDialog(activity,
                                           activity.getString(R.string.general_sharing_exception));
        }
    }


    /**
     * Chooses the text in three steps: a non-empty "share_on_facebook", else a non-empty
     * "share_on_facebook_with_promo_code", else the string_facebook_share_text resource. For
     * example, an empty "share_on_facebook" with promo text "Use CODE1" yields "Use CODE1".
     */
    private String getFacebookShareText() {

        if (shareConfiguration != null) {
            // getConfigValue returns "" for a missing key, so TextUtils.isEmpty treats missing and
            // empty values alike.
            if (TextUtils.isEmpty(getConfigValue(shareConfiguration, "share_on_facebook"))) {
                return getFacebookPromoShareText();
            } else {
                return getConfigValue(shareConfiguration, "share_on_facebook");
            }
        } else {
            return activity.getResources().getString(R.string.string_facebook_share_text);
        }
    }

    /**
     * Returns the promo-code text when it is non-empty, otherwise the default Facebook share text
     * resource.
     */
    private String getFacebookPromoShareText() {
        if (TextUtils.isEmpty(getConfigValue(shareConfiguration, "share_on_facebook_with_promo_code"))) {
            return activity.getResources().getString(R.string.string_facebook_share_text);
        } else {
            return getConfigValue(shareConfiguration, "share_on_facebook_with_promo_code");
        }
    }

    /**
     * Open Application Facebook page. Specific page URL is retrieved from configuration downloaded
     * from server. <br/><br/>
     * If no URL is available default one is used.
     */
    public void openFacebookUrl() {

        Uri uri;
        // Any failure while parsing or starting the view intent shows the general sharing error.
        try {
            //open facebook url
            uri = Uri.parse(getFacebookPageUrl());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        } catch (Exception e) {
            AlertDialogs.showMessageDialog(activity,
                                           activity.getString(R.string.general_sharing_error));
        }
    }


    /**
     * A non-null configured URL is used even if empty; otherwise the string_facebook_share_web_uri
     * resource is used.
     */
    private String getFacebookPageUrl() {
        if (shareConfiguration != null
                && shareConfiguration.containsKey("share_facebook_page_url")
                && shareConfiguration.get("share_facebook_page_url") != null) {
            return shareConfiguration.get("share_facebook_page_url");
        } else {
            return activity.getResources().getString(R.string.string_facebook_share_web_uri);
        }
    }

    /**
     * Share promo code to Twitter. <br/><br/>
     * Promo code is retrieved from configuration downloaded from server
     */
    public void shareOnTwitter() {
        // The Twitter SDK composer is built with server text or the twitter_share_text fallback.
        new com.twitter.sdk.android.tweetcomposer.TweetComposer.Builder(activity).text(getTwitterShareText()).show();
    }


    /**
     * Shares promo code via the WhatsApp application
     */
    public void shareViaWhatsApp() {
        try {
            // The WhatsApp deep link reuses the SMS text. Uri.encode escapes it for the query, so
            // "a & b" becomes "a%20%26%20b" and the & does not end the text parameter.
            Intent whatsAppIntent =
                    new Intent(Intent.ACTION_VIEW,
                               Uri.parse("whatsapp://send?text=" + Uri.encode(formatShareBody(shareConfiguration.get(
                                       "share_via_sms")))));
            activity.startActivity(whatsAppIntent);
        } catch (ActivityNotFoundException e) {
            AlertDialogs.showMessageDialog(activity,
                                           activity.getString(R.string.whatsapp_sharing_exception));
        } catch (Exception e) {
            AlertDialogs.showMessageDialog(activity,
                                           activity.getString(R.string.general_sharing_exception));
        }

    }

    /**
     * A non-null "share_on_twitter" wins; otherwise the twitter_share_text resource is used.
     */
    private String getTwitterShareText() {
        if (shareConfiguration != null
                && shareConfiguration.containsKey("share_on_twitter")
                && shareConfiguration.get("share_on_twitter") != null) {
            return shareConfiguration.get("share_on_twitter");
        } else {
            return activity.getResources().getString(R.string.twitter_share_text);
        }
    }

    /**
     * Same lookup rule as getFacebookPageUrl, with the Twitter key and resource.
     */
    private String getTwitterPageUrl() {
        if (shareConfiguration != null
                && shareConfiguration.containsKey("share_twitter_page_url")
                && shareConfiguration.get("share_twitter_page_url") != null) {
            return shareConfiguration.get("share_twitter_page_url");
        } else {
            return activity.getResources().getString(R.string.string_twitter_share_web_uri);
        }
    }

    /**
     * Open Facebook page for Application. <br/><br/>
     * If there is no Facebook app installed on device, use default application Facebook page
     * Specific page URL is retrieved from configuration downloaded from server.
     */
    public void openFacebookPage() {

        Uri uri;

        try {
            // getPackageInfo throws NameNotFoundException when the Facebook app is absent, which
            // chooses the web URL in the catch below.
            activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);

            //open facebook app native
            String pageId = getConfigValue(shareConfiguration, "facebook_page_id");

            if (TextUtils.isEmpty(pageId)) {
                uri = Uri.parse(getFacebookPageUrl());
            } else {
                uri = Uri.parse("fb://page/" + pageId);
            }


        } catch (PackageManager.NameNotFoundException e) {
            //open facebook url
            uri = Uri.parse(getFacebookPageUrl());
        } catch (Exception e) {
            AlertDialogs.showMessageDialog(activity,
                                           activity.getString(R.string.general_sharing_error));
            // A null uri still reaches the second try below, which starts a view intent without
            // data.
            uri = null;
        }

        // Kept separate from the lookup so that a deep link nothing can handle is retried as the
        // web page URL.
        try {

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // fall back to the facebook web page
            uri = Uri.parse(getFacebookPageUrl());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        } catch (Exception e) {
            AlertDialogs.showMessageDialog(activity,
                                           activity.getString(R.string.general_sharing_error));
        }

    }

    /**
     * Open Twitter page for Application. <br/><br/>
     * If there is no Twitter app installed on device, use default application Twitter page
     * Specific page URL is retrieved from configuration downloaded from server.
     */
    public void openTwitterPage() {

        Uri uri;

        try {
            // Detects the Twitter app; if it is installed, the page link comes from the
            // string_twitter_page resource rather than from configuration.
            activity.getPackageManager().getPackageInfo("com.twitter.android", 0);

            //open twitter app native
            String url = activity.getString(R.string.string_twitter_page);

            uri = Uri.parse(url);

        } catch (PackageManager.NameNotFoundException e) {
            //open twitter url
            uri = Uri.parse(getTwitterPageUrl());
        } catch (Exception e) {
            AlertDialogs.showMessageDialog(activity,
                                           activity.getString(R.string.general_sharing_error));
            uri = null;
        }

        // As in openFacebookPage, ActivityNotFoundException triggers one retry with the web page
        // URL.
        try {

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // fall back to the twitter web page
            uri = Uri.parse(getTwitterPageUrl());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        } catch (Exception e) {
            AlertDialogs.showMessageDialog(activity,
                                           activity.getString(R.string.general_sharing_error));
        }

    }

    /**
     * Show chooser to allow user to select an application to share the promo code<br/><br/>
     */
    public void shareViaChooser() {

        // Plain-text ACTION_SEND lets any app that accepts text appear in the system chooser.
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        // Reuses the Twitter text, read straight from the map with no resource fallback, so before
        // a load the extra is null.
        share.putExtra(Intent.EXTRA_TEXT, shareConfiguration.get("share_on_twitter"));

        activity.startActivity(Intent.createChooser(share,
                                                    activity.getString(R.string.share_using)));
    }

    /**
     * Open Instagram profile for Application. <br/><br/>
     * Falls back to the Instagram web profile when no app can open the profile link.
     */
    public void openInstagramProfile() {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The username comes from RemoteConfigs; without one the method returns without opening
        // anything.
        String account = RemoteConfigs.getInstagramUsername();
        if (TextUtils.isEmpty(account)) {
            return;
        }

        Uri uri = null;

        try {
            // Detects the Instagram app. Both branches build the same instagram.com/_u/ link, and
            // installing only changes whether setPackage is called.
            activity.getPackageManager().getPackageInfo("com.instagram.android", 0);

            uri = Uri.parse("http://instagram.com/_u/" + account);
            intent.setPackage("com.instagram.android");

        } catch (PackageManager.NameNotFoundException e) {
            uri = Uri.parse("http://instagram.com/_u/" + account);
        } catch (Exception e) {
            AlertDialogs.showMessageDialog(activity,
                                           activity.getString(R.string.general_sharing_error));
        }

        try {
            // A new intent is built here from the uri chosen above.
            intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            //open instagram url
            Uri u = Uri.parse("https://www.instagram.com/" + account);
            intent = new Intent(Intent.ACTION_VIEW, u);
            activity.startActivity(intent);
        } catch (Exception e) {
            AlertDialogs.showMessageDialog(activity,
                                           activity.getString(R.string.general_sharing_error));
        }
    }

    /**
     * Null until a successful response supplies a message.
     */
    public String getShareMessage() {
        return shareMessage;
    }

    /**
     * Starts the first handler class in list order that launches without throwing. Each failure is
     * logged and the next one is tried. If all fail, or the list is empty, it throws
     * ActivityNotFoundException so the caller can fall back.
     */
    private void tryShareIntentHandlers(String packageName,
                                        List<String> handlerClassNames,
                                        String text) {

        for (String className : handlerClassNames) {
            try {
                final Intent shareIntent = new Intent();
                shareIntent.setClassName(packageName, className);
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                activity.startActivity(shareIntent);
                // Stops after the first successful start so the user sees only one composer.
                return; //start the first handler with no exception
            } catch (Exception e) {
                logger.error("shareInApp exception:" + e);
            }
        }
        throw new ActivityNotFoundException("No matching activity found");
    }

    private String formatShareBody(String shareText) {

        // A null or empty server text is replaced by the refer_friend_fallback_body resource,
        // formatted with the rider's referral code.
        if (shareText == null || shareText.isEmpty()) {
            ViaRiderApplication appInstance = ViaRiderApplication.getInstance();
            AccountResponse accountResponse = appInstance.getSharedState().getAccount();
            // Uses an empty referral code when the shared state has no account or no rider
            // account.
            String referralCode = accountResponse != null && accountResponse.getRiderAccount() != null ?
                    accountResponse.getRiderAccount().getReferralCode() :
                    "";

            return String.format(activity.getResources()
                                         .getString(R.string.refer_friend_fallback_body),
                                 referralCode);
        } else {
            return shareText;
        }
    }

    /**
     * Returns "" when the map is null or lacks the key; a key stored with a null value returns
     * null.
     */
    private String getConfigValue(@Nullable Map<String, String> configuration, @NonNull String key) {
        String value = "";
        if (configuration != null && configuration.containsKey(key)) {
            value = configuration.get(key);
        }
        return value;
    }

}
