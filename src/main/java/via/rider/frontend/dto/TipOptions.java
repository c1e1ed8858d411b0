/*
 * Tip screen content: titles, subtext, an optional back-button title, a flat tip amount and a
 * custom amount in cents, plus a local custom flag. Jackson fills it through the creator; the
 * setters marked @JsonIgnore change texts in memory, while setAmount is the one setter bound to a
 * JSON key. Equality compares the custom flag and the three texts only.
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

public class TipOptions {

    private String mSubtext;
    private String mSubtitle;
    private String mTitle;
    /**
     * With NON_NULL inclusion a null custom amount is left out of the written JSON rather than
     * sent as null; the back-button title below follows the same rule.
     */
    @JsonProperty("custom_cents_amount")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer mCustomCentsAmount;
    @JsonIgnore
    private boolean mIsCustom;
    @JsonProperty("back_button_title")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String mBackButtonTitle;
    /**
     * Has no NON_NULL setting, so unlike the custom amount it follows the mapper's default
     * inclusion when written.
     */
    private Integer mFlatTipAmountCents;

    @JsonCreator
    public TipOptions(@JsonProperty("subtext") String subText, @JsonProperty("subtitle") String subTitle,
                      @JsonProperty("title") String title, @JsonProperty("custom_cents_amount") Integer customCentsAmount,
                      @JsonProperty("back_button_title") String backButtonTitle, @JsonProperty("flat_tip_amount_cents")
                              Integer flatTipAmount) {
        mSubtext = subText;
        mSubtitle = subTitle;
        mTitle = title;
        mCustomCentsAmount = customCentsAmount;
        mBackButtonTitle = backButtonTitle;
        mFlatTipAmountCents = flatTipAmount;
    }

    @JsonProperty("subtext")
    public String getSubtext() {
        return mSubtext;
    }

    @JsonProperty("subtitle")
    public String getSubtitle() {
        return mSubtitle;
    }

    @JsonProperty("title")
    public String getTitle() {
        return mTitle;
    }

    @JsonProperty("custom_cents_amount")
    public Integer getAmount() {
        return mCustomCentsAmount;
    }

    @JsonProperty("back_button_title")
    public String getBackButtonTitle() {
        return mBackButtonTitle;
    }

    @JsonProperty("custom_cents_amount")
    public void setAmount(Integer amount) {
        mCustomCentsAmount = amount;
    }

    @JsonProperty("flat_tip_amount_cents")
    public Integer getFlatTipAmountCents() {
        return mFlatTipAmountCents;
    }

    @JsonIgnore
    public boolean isCustom() {
        return mIsCustom;
    }

    @JsonIgnore
    public void setCustom(boolean custom) {
        mIsCustom = custom;
    }

    @JsonIgnore
    public void setSubtext(String subtext) {
        mSubtext = subtext;
    }

    @JsonIgnore
    public void setSubtitle(String subtitle) {
        mSubtitle = subtitle;
    }

    @JsonIgnore
    public void setTitle(String title) {
        mTitle = title;
    }

    @JsonIgnore
    public void setBackButtonTitle(String backButtonTitle) {
        mBackButtonTitle = backButtonTitle;
    }

    @JsonIgnore
    @Override
    public int hashCode() {
        // Hashes the same three texts that equals compares, leaving out the custom flag and the
        // amounts, so objects that are equal share a hash.
        return Arrays.hashCode(new Object[] {mSubtext, mSubtitle, mTitle});
    }

    @JsonIgnore
    @Override
    public boolean equals(Object obj) {
        boolean equals = true;
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof TipOptions)) {
            return false;
        }

        TipOptions tipInfo = (TipOptions)obj;

        // A distinct object is equal only when the custom flags match and all three texts are
        // non-null here and equal there; for example, two options with equal texts but different
        // amounts are equal, while a null title on this side makes them unequal.
        if (mIsCustom == tipInfo.isCustom()) {
            if (mSubtext == null || !mSubtext.equals(tipInfo.getSubtext())) {
                equals = false;
            } else if (mSubtitle == null || !mSubtitle.equals(tipInfo.getSubtitle())) {
                equals = false;
            } else if (mTitle == null || !mTitle.equals(tipInfo.getTitle())) {
                equals = false;
            }
        } else {
            equals = false;
        }

        return equals;
    }
}
