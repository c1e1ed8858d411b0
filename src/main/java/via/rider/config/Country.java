/*
 * A country entry with a name, an ISO code, a phone code and a flag that comes either as an icon
 * name from JSON or as a drawable id set in code. Jackson uses the four-string constructor, which
 * leaves the resource id at 0 until setFlagResId is called. The other constructor sets the id
 * directly and leaves the icon name null. compareTo orders countries by name, ignoring letter
 * case.
 */
package via.rider.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Locale;

public class Country implements Serializable, Comparable<Country>{

    private final String name;
    private final String iso;
    private final String phoneCode;
    private final String iconName;
    /**
     * Not final because the JSON path fills it later through setFlagResId; until then it stays 0.
     */
    private int mFlagResId;

    /**
     * Separate constructor for setting the flag icon directly by Android resource id.
     */
    public Country(String name, String iso, String phoneCode, int flagResId) {
        this.name = name;
        this.iso = iso;
        this.phoneCode = phoneCode;
        this.iconName = null;
        this.mFlagResId = flagResId;
    }

    @JsonCreator
    public Country(@JsonProperty("name")String name,
                   @JsonProperty("iso")String iso,
                   @JsonProperty("phone_code")String phoneCode,
                   @JsonProperty("icon_name")String iconName){

        this.name = name;
        this.iso = iso;
        this.phoneCode = phoneCode;
        this.iconName = iconName;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("iso")
    public String getIso() {
        return iso;
    }

    @JsonProperty("phone_code")
    public String getPhoneCode(){
        return phoneCode;
    }

    @JsonProperty("icon_name")
    public String getIconName(){
        return iconName;
    }

    public int getFlagResId(){
        return mFlagResId;
    }

    public void setFlagResId(int flagResId) {
        mFlagResId = flagResId;
    }

    /**
     * Lowercasing with Locale.ENGLISH gives the same result whatever the device locale is. For
     * example, "aland" against "Albania" compares "aland" with "albania", so "aland" sorts first;
     * a plain comparison would put "Albania" first because 'A' is less than 'a'. A null name on
     * either side throws NullPointerException.
     */
    @Override
    public int compareTo(Country o) {
        //lower case for alphabet a and A to be together.
        return getName().toLowerCase(Locale.ENGLISH).compareTo(o.getName().toLowerCase(Locale.ENGLISH));
    }
}
