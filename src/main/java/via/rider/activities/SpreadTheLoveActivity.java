/*
 * Builds the refer-a-friend screen and routes each share action to a ShareHelper. onCreate uses
 * RemoteConfigs to pick the sharing and background layouts and to decide which channel buttons and
 * the promo-code block appear. It then fills the referral text, either from a ShareHelper the
 * application already holds (when offline) or from a new ShareHelper whose request reports back
 * through setReferFriendsText. A personal promo code passed as an intent extra is shown and copied
 * to the clipboard on tap. Each click handler logs the chosen channel with trackShareChannel
 * before calling the matching ShareHelper method.
 */
package via.rider.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mparticle.MParticle;

import java.util.HashMap;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.components.CustomTextView;
import via.rider.listeners.RequestListener;
import via.rider.frontend.error.APIError;
import via.rider.frontend.response.ShareConfigMessage;
import via.rider.share.RemoteConfigs;
import via.rider.share.ShareHelper;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.NetworkUtils;
import via.rider.util.ViaLogger;

public class SpreadTheLoveActivity extends BaseToolbarActivity {

    private final static ViaLogger LOG = ViaLogger.forClass(SpreadTheLoveActivity.class);
    private ShareHelper sharer;
    private RelativeLayout facebookButton;
    private RelativeLayout twitterButton;
    private RelativeLayout smsButton;
    private RelativeLayout whatsappButton;
    private RelativeLayout emailButton;
    private RelativeLayout generalButton;
    private View personalPromoCodeLayout;
    private CustomTextView promoCodeText;
    private RelativeLayout sharingLayout;
    private View promoCodeContainer;
    private LinearLayout socialsContainer;
    private LinearLayout topContainer;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsEvents.logEvent("Opening the referral screen");
        LOG.debug("onCreate()");

        sharingLayout = (RelativeLayout) findViewById(R.id.rlSharing);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        int sharingLayoutId = RemoteConfigs.ReferFriendsConfig.isTextStyleLink() ? R.layout.sharing_layout_text : R.layout.sharing_layout_image;

        // Inflated with no parent, so the XML root's layout_* attributes are not applied, and
        // addView gives the view default layout params for sharingLayout.
        View sharingView = layoutInflater.inflate(sharingLayoutId, null, false);
        sharingLayout.addView(sharingView);

        topContainer = (LinearLayout) findViewById(R.id.llTop);
        // The layout id is read from remote config rather than fixed here, so any layout resource
        // it returns is inflated into the top container.
        View backgroundView = layoutInflater.inflate(RemoteConfigs.ReferFriendsConfig.getBackgroundLayoutId(), null, false);
        topContainer.addView(backgroundView);


        socialsContainer = (LinearLayout) findViewById(R.id.refer_friends_socials_container);
        twitterButton = (RelativeLayout) findViewById(R.id.share_via_Twitter);
        facebookButton = (RelativeLayout) findViewById(R.id.share_via_facebook);
        smsButton = (RelativeLayout) findViewById(R.id.share_via_sms);
        emailButton = (RelativeLayout) findViewById(R.id.share_via_email);
        whatsappButton = (RelativeLayout) findViewById(R.id.share_via_whatsapp);
        generalButton = (RelativeLayout) findViewById(R.id.share_via_general);
        promoCodeContainer = findViewById(R.id.llPromoCode);

        // Each channel button and the promo-code container is shown only when its remote flag is
        // true, and is removed from layout (GONE) otherwise.
        twitterButton.setVisibility((RemoteConfigs.SharingConfig.isShareBlocked()) ? View.VISIBLE : View.GONE);
        facebookButton.setVisibility((RemoteConfigs.SharingConfig.isFacebookShareEnabled()) ? View.VISIBLE : View.GONE);
        smsButton.setVisibility((RemoteConfigs.SharingConfig.isSmsShareEnabled()) ? View.VISIBLE : View.GONE);
        whatsappButton.setVisibility((RemoteConfigs.SharingConfig.isWhatsAppShareEnabled()) ? View.VISIBLE : View.GONE);
        emailButton.setVisibility((RemoteConfigs.SharingConfig.isEmailShareEnabled()) ? View.VISIBLE : View.GONE);
        generalButton.setVisibility((RemoteConfigs.SharingConfig.isGeneralShareEnabled()) ? View.VISIBLE : View.GONE);
        promoCodeContainer.setVisibility((RemoteConfigs.ReferFriendsConfig.shouldShowPromoCode()) ? View.VISIBLE : View.GONE);

        // Takes whatever ShareHelper the application already holds; it may be null.
        sharer = ViaRiderApplication.getInstance().getLocationTracker();

        // The helper's stored message is reused only when one exists and the device is offline. In
        // every other case, including online with an existing helper, a new ShareHelper replaces
        // it and the text arrives through the listener.
        if (sharer != null && !NetworkUtils.isNetworkConnected(this)) {
            setReferFriendsText(sharer.getShareMessage());
        } else {
            sharer = new ShareHelper(this, this.getCredentials(), findViewById(R.id.progress_layout),
                    findViewById(R.id.main_layout_wrapper), new RequestListener() {
                        @Override
                        public void onSuccess(ShareConfigMessage response) {
                            setReferFriendsText(response.getShareMassage());
                        }

                        @Override
                        public void onError(APIError apiError) {
                            // Passing null makes setReferFriendsText fall back to the
                            // refer_friends_help string.
                            setReferFriendsText((String) null);
                        }
                    });
        }
        personalPromoCodeLayout = findViewById(R.id.personal_promo_code_layout);
        promoCodeText = (CustomTextView) findViewById(R.id.personal_promo_code_text);
        // The promo-code block is visible only when the launching intent carries PromoCodeExtra;
        // the text view then holds the code that the click listener below copies.
        if (getIntent().hasExtra("PromoCodeExtra")) {
            promoCodeText.setText(getIntent().getStringExtra("PromoCodeExtra"));
            personalPromoCodeLayout.setVisibility(View.VISIBLE);
        } else {
            personalPromoCodeLayout.setVisibility(View.GONE);
        }

        promoCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String proCode = promoCodeText.getText().toString();
                // An empty text view, for example when no extra was given, copies nothing and
                // shows no toast.
                if (!TextUtils.isEmpty(proCode)) {
                    // Copy promo code to clipboard
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("promo_code", proCode);
                    clipboard.setPrimaryClip(clip);

                    // Notify the user that the promo code was copied
                    Toast.makeText(SpreadTheLoveActivity.this, getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Null and empty strings both count as missing and are replaced by refer_friends_help, so the
     * view is not left blank by a failed or empty response.
     */
    private void setReferFriendsText(String text) {
        CustomTextView referView = (CustomTextView) findViewById(R.id.promo_refer_friends);
        if (TextUtils.isEmpty(text)) {
            text = getResources().getString(R.string.refer_friends_help);
        }
        referView.setText(text);
    }

    /**
     * Logs InitiateReferral as a social event with the channel name, and during_ride set to Y or N
     * from isStartedInRide. For example, tapping SMS outside a ride sends channel=sms and
     * during_ride=N.
     */
    private void trackShareChannel(final String channel) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("channel", channel);
        params.put("during_ride", isStartedInRide() ? "Y" : "N");
        AnalyticsEvents.logEvent("InitiateReferral", MParticle.EventType.Social, params);
    }

    /**
     * Public with a single View argument, the form Android requires for handlers bound through
     * android:onClick; the analytics event is logged before the share starts.
     */
    public void OnClickShareViaSms(final View view) {
        trackShareChannel("sms");
        sharer.shareViaSms();
    }

    public void OnClickShareViaEmail(final View view) {
        trackShareChannel("email");
        sharer.shareViaEmail();
    }

    /**
     * Facebook and Twitter are gated on connectivity: when offline, a connection dialog shows and
     * neither the event nor the share happens. SMS, email, WhatsApp and the chooser go ahead
     * offline.
     */
    public void OnClickShareViaFacebook(final View view) {
        if (isConnectedOrPrompt()) {
            trackShareChannel("facebook");
            sharer.shareOnFacebook(this);
        }
    }

    public void OnClickShareViaTwitter(final View view) {
        if (isConnectedOrPrompt()) {
            trackShareChannel("twitter");
            sharer.shareOnTwitter();
        }
    }

    public void OnClickGeneralShare(final View view) {
        trackShareChannel("general");
        sharer.shareViaChooser();
    }

    public void OnClickShareViaWhatsapp(final View view) {
        trackShareChannel("whatsapp");
        sharer.shareViaWhatsApp();
    }

    /**
     * Returns true when connected; otherwise it shows the connection-error dialog with no click
     * listener and returns false, so the caller skips its action.
     */
    private boolean isConnectedOrPrompt() {
        if (NetworkUtils.isNetworkConnected(this)) {
            return true;
        } else {
            AlertDialogs.showConnectionErrorDialog((Activity) this, (DialogInterface.OnClickListener) null);
            return false;
        }
    }

    @Override
    public int getAppsFlyerId() {
        return R.layout.spread_the_love;
    }

    @Override
    public int getToolbarResId() {
        return R.id.toolbar;
    }

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_keyboard_arrow_left_white_24dp;
    }

}
