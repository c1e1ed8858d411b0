/*
 * Carries immutable sign-up strings through an Android Parcel so that they survive being passed
 * between screens. Parcel strings are read back by position, not by name, so writeToParcel and the
 * Parcel constructor must keep the same field order. Reordering one without the other shifts
 * values into the wrong fields without any error. The platform looks up CREATOR to rebuild
 * instances.
 */
package via.rider.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The sign-up details passed from the sign-up screen to the payment screen: the rider's name,
 * email, phone and password, the texts shown above and below the payment method, and the key used
 * to encrypt the card.
 */
public class AccountInfoParcel implements Parcelable {

    private final String firstName;
    private final String lastName;
    private final String email;
    private final String phoneNumber;
    private final String password;
    private final String aboveCreditCardText;
    private final String belowCreditCardText;
    private final String encryptionKey;

    /**
     * Stores every value as given; null values are allowed, because Parcel.writeString and
     * readString carry null through unchanged.
     */
    public AccountInfoParcel(String firstName, String lastName, String email, String phoneNumber, String password,
                             String aboveCreditCardText, String belowCreditCardText, String encryptionKey) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.password = password;
        this.aboveCreditCardText = aboveCreditCardText;
        this.belowCreditCardText = belowCreditCardText;
        this.encryptionKey = encryptionKey;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected AccountInfoParcel(Parcel in) {
        firstName = in.readString();
        lastName = in.readString();
        email = in.readString();
        phoneNumber = in.readString();
        password = in.readString();
        aboveCreditCardText = in.readString();
        belowCreditCardText = in.readString();
        encryptionKey = in.readString();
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

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPassword() {
        return password;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any new field must be appended here and in the Parcel constructor at the same position.
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(email);
        dest.writeString(phoneNumber);
        dest.writeString(password);
        dest.writeString(aboveCreditCardText);
        dest.writeString(belowCreditCardText);
        dest.writeString(encryptionKey);
    }

    /**
     * It must be a public static field named CREATOR so the platform can find it when
     * unparcelling; newArray backs typed array reads.
     */
    public static final Parcelable.Creator<AccountInfoParcel> CREATOR = new Parcelable.Creator<AccountInfoParcel>() {
        @Override
        public AccountInfoParcel createFromParcel(Parcel in) {
            return new AccountInfoParcel(in);
        }

        @Override
        public AccountInfoParcel[] newArray(int size) {
            return new AccountInfoParcel[size];
        }
    };
}
