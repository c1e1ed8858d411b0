/*
 * Persists one boolean in its own preferences file through BaseRepository's setBoolean and
 * getBoolean.
 */
package via.rider.repository;

import android.content.Context;

/**
 * Remembers whether the verification email was resent, so the resend option is not offered again
 * until the flag is cleared (at login, or when the email changes or is verified).
 */
public class EmailVerificationRepository extends BaseRepository {

    private static final String EMAIL_VERIFICATION_PREF = "via.rider.repository.EMAIL_VERIFICATION_PREF";
    private static final String EMAIL_RESENT = "via.rider.repository.EMAIL_RESENT";

    public EmailVerificationRepository(Context context) {
        super(context, EMAIL_VERIFICATION_PREF);
    }

    /**
     * Passing false clears the flag, so isEmailResent reports false again.
     */
    public void setEmailResent(boolean emailResent) {
        setBoolean(EMAIL_RESENT, emailResent);
    }

    /**
     * False until setEmailResent(true) is called.
     */
    public boolean isEmailResent() {
        return getBoolean(EMAIL_RESENT, false);
    }
}
