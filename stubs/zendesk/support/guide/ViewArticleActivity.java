// Stand-in for Zendesk's ViewArticleActivity builder (no Zendesk service here): builds the config of the article screen.
package zendesk.support.guide;

import zendesk.support.UiConfig;

/**
 * This is a plain class here, not an Activity as in Zendesk's SDK.
 */
public class ViewArticleActivity {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private boolean contactUsButtonVisible = true;

        public Builder withContactUsButtonVisible(boolean visible) {
            this.contactUsButtonVisible = visible;
            return this;
        }

        public UiConfig config() {
            return new ArticleUiConfig(contactUsButtonVisible);
        }
    }

    static class ArticleUiConfig implements UiConfig {
        final boolean contactUsButtonVisible;

        ArticleUiConfig(boolean contactUsButtonVisible) {
            this.contactUsButtonVisible = contactUsButtonVisible;
        }
    }
}
