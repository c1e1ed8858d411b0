/*
 * Stores the signed-in rider's id and auth token, plus two flags for whether the user is new and
 * whether the welcome message was shown, as keyed values through the base repository.
 * getCredentials treats the pair as present only when the id is nonzero and the token non-null.
 * Both getCredentials and saveCredentials clear the new-user flag.
 */
package via.rider.repository;

import android.content.Context;

import via.rider.frontend.account.AccountSession;
import via.rider.frontend.account.RiderType;
import via.rider.util.Optional;
import via.rider.util.ViaLogger;

@SuppressWarnings("WeakerAccess")
public class CredentialsRepository extends BaseRepository {

    private static final String ACCOUNT_PREFS = "via.rider.repository.ACCOUNT_PREFS";

    private static final String RIDER_ID = "via.rider.repository.RIDER_ID";
    private static final String AUTH_TOKEN = "via.rider.repository.AUTH_TOKEN";
    private static final String NEW_USER = "via.rider.repository.NEW_USER";
    private static final String WELCOME_MESSAGE_SHOWN = "via.rider.repository.WELCOME_MESSAGE_SHOWN";

    private static final ViaLogger LOGGER = ViaLogger.forClass(CredentialsRepository.class);

    public CredentialsRepository(Context appContext) {
        super(appContext, ACCOUNT_PREFS);
    }

    /**
     * Reading a complete pair also marks the user as not new, so this getter writes. A missing id
     * reads as 0 and counts as absent, just like a null token.
     */
    public Optional<AccountSession> getCredentials() {
        Long riderId = getRiderId();
        String token = getString(AUTH_TOKEN, null);
        if ((riderId.longValue() == 0L) || (null == token)) {
            LOGGER.error("auth credentials not found");
            return Optional.empty();
        } else {
            LOGGER.info(String.format("auth credentials found: %s", riderId));
            setIsNewUser(false);
            return Optional.of(new AccountSession(RiderType.RIDER, riderId, token));
        }
    }

    /**
     * Defaults to true until credentials are saved or found.
     */
    public boolean isNewUser() {
        return getBoolean(NEW_USER, true);
    }

    public void setIsNewUser(boolean value) {
        setBoolean(NEW_USER, value);
    }

    public void saveCredentials(Long riderId, String authToken) {
        LOGGER.debug(String.format("saving new credentials %s", riderId));
        setIsNewUser(false);
        setLong(RIDER_ID, riderId);
        setString(AUTH_TOKEN, authToken);
    }

    /**
     * Returns 0 when no id has been stored, which getCredentials treats as no credentials.
     */
    public Long getRiderId() {
        return getLong(RIDER_ID, 0L);
    }

    public void setWelcomeMessageShown(boolean welcomeMessageShown) {
        setBoolean(WELCOME_MESSAGE_SHOWN, welcomeMessageShown);
    }

    /**
     * Defaults to false, so the message counts as unshown until it is set.
     */
    public boolean isWelcomeMessageShown() {
        return getBoolean(WELCOME_MESSAGE_SHOWN, false);
    }

    @Override
    public void drop() {
        super.drop();
    }

}
