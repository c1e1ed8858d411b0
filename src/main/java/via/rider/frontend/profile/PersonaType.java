/*
 * Lists the persona kinds, each tied to a title string and two icon drawables that its getters
 * return.
 */
package via.rider.frontend.profile;

import java.io.Serializable;

import singapore.lta.R;

/**
 * Enum holder for Persona types
 */
public enum PersonaType implements Serializable{
    PERSONAL (R.string.profile_personal_title, R.drawable.ic_profile_personal, R.drawable.ic_profile_personal_new),
    /**
     * SELF_BUSINESS and CORPORATE_BUSINESS share the same title and icons, so only the constant
     * itself tells them apart.
     */
    SELF_BUSINESS(R.string.profile_business_title, R.drawable.ic_profile_business, R.drawable.ic_profile_business_new),
    CORPORATE_BUSINESS (R.string.profile_business_title, R.drawable.ic_profile_business,
            R.drawable.ic_profile_business_new);

    private int mTextId;
    private int mPrimaryStatesIconId;
    private int mToolbarStatesIconId;

    /**
     * The third argument is stored in mToolbarStatesIconId and returned by getToolbarIconId; for
     * example, PERSONAL gives ic_profile_personal_new there.
     */
    PersonaType(int textId, int primaryStatesIconId, int toolbarIconId) {
        mTextId = textId;
        mPrimaryStatesIconId = primaryStatesIconId;
        mToolbarStatesIconId = toolbarIconId;
    }

    public int getTextId() {
        return mTextId;
    }

    public int getPrimaryStatesIconId() {
        return mPrimaryStatesIconId;
    }

    public int getToolbarIconId() {
        return mToolbarStatesIconId;
    }
}
