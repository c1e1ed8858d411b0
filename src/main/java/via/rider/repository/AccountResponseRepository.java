/*
 * Saves a single AccountResponse as JSON under one key and reads it back through BaseRepository.
 */
package via.rider.repository;

import android.content.Context;

import via.rider.frontend.response.AccountResponse;

public class AccountResponseRepository extends BaseRepository {

    private static final String ACCOUNT_RESPONSE_PREFS = "via.rider.repository.ACCOUNT_RESPONSE_PREFS";
    private static final String ACCOUNT_RESPONSE = "via.rider.repository.ACCOUNT_RESPONSE";

    public AccountResponseRepository(Context context) {
        super(context, ACCOUNT_RESPONSE_PREFS);
    }

    public void save(AccountResponse accountResponse) {
        saveObject(ACCOUNT_RESPONSE, accountResponse);
    }


    public AccountResponse getAccountResponse() {
        // Returns null when nothing has been saved, because getObject treats an empty stored
        // string as absent.
        return getObject(ACCOUNT_RESPONSE, AccountResponse.class);
    }
}
