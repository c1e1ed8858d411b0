/*
 * Bundles the optional parameters of a support action: an e-mail address, a category id, help
 * center and general URLs, a view title and a large icon. Jackson builds it through the annotated
 * constructor, which accepts any subset of the keys and leaves the missing ones null. When the
 * object is written back, each field marked NON_NULL is left out if it is null, so the output
 * holds only the values that were supplied. The icon carries no such rule.
 */
package via.rider.frontend.support.model;

import android.support.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import via.rider.frontend.support.icon.SupportActionIcon;

/**
 * The data related to the help center
 */
public class SupportOptions implements Serializable {
    /**
     * The annotations on these private fields and on the getters name the same keys, so Jackson
     * merges them into one property per key instead of two.
     */
    @JsonProperty("support_email")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String mSupportEmail;
    @JsonProperty("category_id")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Long mCategoryId;
    @JsonProperty("help_center_url")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String mHelpCenterUrl;
    @JsonProperty("action_view_title")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String mActionViewTitle;
    /**
     * Unlike the other fields, this one has no field-level annotation; its JSON key
     * bottom_image_id comes from the constructor parameter and the getter.
     */
    private SupportActionIcon mSupportActionBigIcon;
    @JsonProperty("url")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String mUrl;

    @JsonCreator
    public SupportOptions(@JsonProperty("support_email") String supportEmail,
                          @JsonProperty("category_id") Long categoryId,
                          @JsonProperty("help_center_url") String helpCenterUrl,
                          @JsonProperty("action_view_title") String actionViewTitle,
                          @JsonProperty("bottom_image_id") SupportActionIcon supportActionBigIcon,
                          @JsonProperty("url") String url) {
        mSupportEmail = supportEmail;
        mCategoryId = categoryId;
        mHelpCenterUrl = helpCenterUrl;
        mActionViewTitle = actionViewTitle;
        mSupportActionBigIcon = supportActionBigIcon;
        mUrl = url;
    }

    @JsonProperty("support_email")
    @Nullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getSupportEmail() {
        return mSupportEmail;
    }

    @JsonProperty("category_id")
    @Nullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Long getCategoryId() {
        return mCategoryId;
    }

    @JsonProperty("help_center_url")
    @Nullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getHelpCenterUrl() {
        return mHelpCenterUrl;
    }

    @JsonProperty("action_view_title")
    @Nullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getActionViewTitle() {
        return mActionViewTitle;
    }

    @JsonProperty("bottom_image_id")
    public SupportActionIcon getSupportActionBigIcon() {
        return mSupportActionBigIcon;
    }

    @JsonProperty("url")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getUrl() {
        return mUrl;
    }
}
