/*
 * Caches the privacy, FAQ and terms links sent by the server in preferences, and hands them back.
 * save copies the four links out of a LinksMessage. Each getter reads one stored link and passes
 * getString a fallback built by putting the server base URL into the matching %s template.
 */
package via.rider.repository;

import android.content.Context;
import android.support.annotation.NonNull;

import via.rider.ViaRiderApplication;
import via.rider.frontend.account2.LegalLinks;
import via.rider.frontend.response.LinksMessage;
import via.rider.share.AppPreferences;

public class RiderConfigurationRepository extends BaseRepository{

    private static final String RIDER_CONFIGURATION_PREFS = "via.rider.repository.RIDER_CONFIGURATION_PREFS";
    private static final String RIDER_CONFIGURATION_PRIVACY_POLICY_LINK = "via.rider.repository.RIDER_CONFIGURATION_PRIVACY_POLICY_LINK";
    private static final String RIDER_CONFIGURATION_FAQ_LINK = "via.rider.repository.RIDER_CONFIGURATION_FAQ_LINK";
    private static final String RIDER_CONFIGURATION_SUBSCRIPTION_TERMS_OF_USE_LINK = "via.rider.repository.RIDER_CONFIGURATION_SUBSCRIPTION_TERMS_OF_USE_LINK";
    private static final String RIDER_CONFIGURATION_TERMS_OF_USE_LINK = "via.rider.repository.RIDER_CONFIGURATION_TERMS_OF_USE_LINK";
    /**
     * In each template, %s is filled with AppPreferences' server base URL; a base URL B gives
     * B/account/rider/legal/privacy/get.
     */
    public static final String DEFAULT_PRIVACY_POLICY_URL = "%s/account/rider/legal/privacy/get";
    public static final String DEFAULT_RIDER_FAQ_URL = "%s/account/rider/faq/get";
    public static final String DEFAULT_SUBSCRIPTION_TERMS_OF_SERVICE_URL = "%s/account/rider/legal/subscription/get";
    public static final String DEFAULT_TERMS_OF_USE_URL = "%s/account/rider/legal/terms/get";


    public RiderConfigurationRepository(Context context) {
        super(context, RIDER_CONFIGURATION_PREFS);
    }

    public void save(@NonNull LinksMessage linksMessage) {
        LegalLinks legalLinks = linksMessage.getLinks();
        // A message with no links leaves every stored link as it was; otherwise each of the four
        // keys is written with whatever LegalLinks returns for it.
        if (legalLinks != null){
            setString(RIDER_CONFIGURATION_PRIVACY_POLICY_LINK, legalLinks.getPrivacyPolicyLink());
            setString(RIDER_CONFIGURATION_FAQ_LINK, legalLinks.getFaqLink());
            setString(RIDER_CONFIGURATION_SUBSCRIPTION_TERMS_OF_USE_LINK, legalLinks.getSubscriptionTermsOfUseLink());
            setString(RIDER_CONFIGURATION_TERMS_OF_USE_LINK, legalLinks.getTermsOfUseLink());
        }
    }

    public String getPrivacyPolicyLink(){
        // The fallback is formatted on every call, so it follows the current base URL, while a
        // saved link stays as it was saved.
        return getString(RIDER_CONFIGURATION_PRIVACY_POLICY_LINK,
                String.format(DEFAULT_PRIVACY_POLICY_URL,
                        AppPreferences.getInstance(ViaRiderApplication.getInstance())
                                .getServerBaseUrl()));
    }

    public String getFaqLink(){
        return getString(RIDER_CONFIGURATION_FAQ_LINK,
                String.format(DEFAULT_RIDER_FAQ_URL,
                        AppPreferences.getInstance(ViaRiderApplication.getInstance())
                                .getServerBaseUrl()));
    }

    public String getSubscriptionTermsOfUseLink(){
        return getString(RIDER_CONFIGURATION_SUBSCRIPTION_TERMS_OF_USE_LINK,
                String.format(DEFAULT_SUBSCRIPTION_TERMS_OF_SERVICE_URL,
                        AppPreferences.getInstance(ViaRiderApplication.getInstance())
                                .getServerBaseUrl()));
    }

    public String getTermsOfUseLink(){
        return getString(RIDER_CONFIGURATION_TERMS_OF_USE_LINK,
                String.format(DEFAULT_TERMS_OF_USE_URL,
                        AppPreferences.getInstance(ViaRiderApplication.getInstance())
                                .getServerBaseUrl()));
    }
}
