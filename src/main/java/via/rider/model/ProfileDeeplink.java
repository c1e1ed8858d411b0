/*
 * Reads sign-up fields from the query string of a deeplink Uri and carries them through a Parcel.
 * The Uri constructor passes the Uri to CommonDeeplink, and the parse override fills the fields
 * from query parameters. The Parcel constructor restores the same fields directly and runs the
 * base class's no-argument constructor implicitly. A parameter that is absent leaves its field
 * null.
 */
package via.rider.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

/**
 * Deeplink (authority rider_signup_details) that prefills the sign-up form: name, email, phone with
 * its ISO country code, password, and a promo code to apply.
 */
public class ProfileDeeplink extends CommonDeeplink {

    /**
     * The fields are not final because parse assigns them outside a constructor.
     */
    private String firstName;
    private String lastName;
    private String email;
    private String phone;
    private String countryCode;
    private String password;
    private String promoCode;

    public ProfileDeeplink(@NonNull Uri deeplinkUri) {
        super(deeplinkUri);
    }

    /**
     * Rebuilds the object from a parcel without calling parse. The read order must match
     * writeToParcel field for field.
     */
    protected ProfileDeeplink(Parcel in) {
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.email = in.readString();
        this.phone = in.readString();
        this.countryCode = in.readString();
        this.password = in.readString();
        this.promoCode = in.readString();
    }

    @Override
    protected void parse(@NonNull Uri uri) {
        // Leaves every field null when the uri is null.
        if (uri != null) {
            // An absent key gives null; hasProfileData treats null and empty values alike, so
            // either counts as missing.
            this.firstName = uri.getQueryParameter("first_name");
            this.lastName = uri.getQueryParameter("last_name");
            this.email = uri.getQueryParameter("email");
            this.phone = uri.getQueryParameter("phone");
            this.countryCode = uri.getQueryParameter("country_code");
            this.password = uri.getQueryParameter("password");
            this.promoCode = uri.getQueryParameter("promo_code");
        }
    }

    /**
     * True when the link carries any of the sign-up form fields; a link with only a promo code
     * has none.
     */
    public boolean hasProfileData() {
        // For example, a link with only promo_code=X gives false, and adding first_name=A makes it
        // true.
        return !TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName) || !TextUtils.isEmpty(email)
                || !TextUtils.isEmpty(phone) || !TextUtils.isEmpty(countryCode) || !TextUtils.isEmpty(password);
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getPassword() {
        return password;
    }

    public String getPromoCode() {
        return promoCode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only this class's seven fields are written, in exactly the order the Parcel constructor
        // reads them back.
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.email);
        dest.writeString(this.phone);
        dest.writeString(this.countryCode);
        dest.writeString(this.password);
        dest.writeString(this.promoCode);
    }

    /**
     * It must be a public static field named CREATOR so the platform can rebuild a ProfileDeeplink
     * from a parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<ProfileDeeplink> CREATOR = new Parcelable.Creator<ProfileDeeplink>() {
        @Override
        public ProfileDeeplink createFromParcel(Parcel source) {
            return new ProfileDeeplink(source);
        }

        @Override
        public ProfileDeeplink[] newArray(int size) {
            return new ProfileDeeplink[size];
        }
    };
}
