// Stand-in for Zendesk's RequestActivity builder (no Zendesk service here): builds the config of the "contact us" screen.
package zendesk.support.request;

import zendesk.support.UiConfig;

/**
 * This is a plain class here, unlike Zendesk's RequestActivity, which is a screen.
 */
public class RequestActivity {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public UiConfig config() {
            return new RequestUiConfig();
        }
    }

    static class RequestUiConfig implements UiConfig {
    }
}
