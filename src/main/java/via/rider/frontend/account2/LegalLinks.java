/*
 * Immutable set of four link strings, read from JSON by the annotated constructor and written back
 * by the getters under the same keys. The values are stored exactly as received with no format
 * check, so any of them may be null when its key is missing.
 */
package via.rider.frontend.account2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class LegalLinks implements Serializable {

    private final String privacyPolicyLink;
    private final String faqLink;
    private final String subscriptionTermsOfUseLink;
    private final String termsOfUseLink;

    /**
     * Parameter order is privacy, FAQ, subscription terms, terms of use; all four are Strings, so
     * swapping two arguments compiles without error.
     */
    @JsonCreator
    public LegalLinks(@JsonProperty("privacy_policy_link") String privacyPolicyLink,
                      @JsonProperty("faq_link") String faqLink,
                      @JsonProperty("subscription_terms_of_use_link") String subscriptionTermsOfUseLink,
                      @JsonProperty("terms_of_use_link") String termsOfUseLink) {
        this.privacyPolicyLink = privacyPolicyLink;
        this.faqLink = faqLink;
        this.subscriptionTermsOfUseLink = subscriptionTermsOfUseLink;
        this.termsOfUseLink = termsOfUseLink;
    }

    @JsonProperty("privacy_policy_link")
    public String getPrivacyPolicyLink() {
        return privacyPolicyLink;
    }

    @JsonProperty("faq_link")
    public String getFaqLink() {
        return faqLink;
    }

    @JsonProperty("subscription_terms_of_use_link")
    public String getSubscriptionTermsOfUseLink() {
        return subscriptionTermsOfUseLink;
    }

    @JsonProperty("terms_of_use_link")
    public String getTermsOfUseLink() {
        return termsOfUseLink;
    }
}
