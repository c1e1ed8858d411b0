/*
 * Remembers the email of the last login in the LOGIN_PREFS store; getLastLoginEmail returns an
 * empty string when none was saved.
 */
package via.rider.repository;

import android.content.Context;

public class LoginEmailRepository extends BaseRepository {

    private static final String LOGIN_PREFS = "via.rider.repository.LOGIN_PREFS";
    private static final String LOGIN_EMAIL = "via.rider.repository.LOGIN_EMAIL";

    public LoginEmailRepository(Context context) {
        super(context, LOGIN_PREFS);
    }

    public void save(String email) {
        setString(LOGIN_EMAIL, email);
    }

    public String getLastLoginEmail() {
        return getString(LOGIN_EMAIL, "");
    }

}
