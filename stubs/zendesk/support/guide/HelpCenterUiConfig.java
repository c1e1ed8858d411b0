// Stand-in for Zendesk's HelpCenterUiConfig (no Zendesk service here): the help-centre settings, put into the intent that starts it.
package zendesk.support.guide;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zendesk.support.UiConfig;

public class HelpCenterUiConfig implements UiConfig {
    public static final String EXTRA_CATEGORY_IDS = "zendesk.support.guide.categoryIds";
    public static final String EXTRA_CATEGORIES_COLLAPSED = "zendesk.support.guide.categoriesCollapsed";
    public static final String EXTRA_CONTACT_US_VISIBLE = "zendesk.support.guide.contactUsButtonVisible";
    public static final String EXTRA_CONVERSATIONS_MENU = "zendesk.support.guide.showConversationsMenuButton";

    public static class Builder {
        private final List<Long> categoryIds = new ArrayList<>();
        private boolean categoriesCollapsed;
        private boolean contactUsButtonVisible = true;
        private boolean showConversationsMenuButton = true;

        Builder() {
        }

        public Builder withCategoriesCollapsed(boolean collapsed) {
            this.categoriesCollapsed = collapsed;
            return this;
        }

        public Builder withContactUsButtonVisible(boolean visible) {
            this.contactUsButtonVisible = visible;
            return this;
        }

        public Builder withShowConversationsMenuButton(boolean show) {
            this.showConversationsMenuButton = show;
            return this;
        }

        public Builder withArticlesForCategoryIds(Long... ids) {
            categoryIds.addAll(Arrays.asList(ids));
            return this;
        }

        /** The intent that starts the help centre screen with these settings. */
        public Intent intent(Context context, UiConfig... configs) {
            // The configs argument is ignored here, while Zendesk's builder passes them on to the
            // screens opened from the help centre.
            Intent intent = new Intent(context, HelpCenterActivity.class);
            long[] ids = new long[categoryIds.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = categoryIds.get(i);
            }
            intent.putExtra(EXTRA_CATEGORY_IDS, ids);
            intent.putExtra(EXTRA_CATEGORIES_COLLAPSED, categoriesCollapsed);
            intent.putExtra(EXTRA_CONTACT_US_VISIBLE, contactUsButtonVisible);
            intent.putExtra(EXTRA_CONVERSATIONS_MENU, showConversationsMenuButton);
            return intent;
        }
    }
}
