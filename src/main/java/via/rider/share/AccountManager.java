/*
 * Holds the rider's account response in memory and writes each change through to an account
 * repository, so the held and stored copies change together. The setters that edit part of the
 * account need a whole account set first, and the two menu-title getters read from it and fall
 * back to string resources.
 */
package via.rider.share;

import android.text.TextUtils;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.adapters.PaymentMethodAdapter3;
import via.rider.frontend.profile.PersonaList;
import via.rider.frontend.account2.RiderAccount;
import via.rider.frontend.response.AccountResponse;
import via.rider.frontend.response.PricingSchemeInfo;
import via.rider.repository.AccountResponseRepository;

public final class AccountManager {


    private PricingSchemeInfo settings;
    private AccountResponse account;
    private AccountResponseRepository repository;
    private PaymentMethodAdapter3 paymentAdapter;

    /** The payment methods list shared between screens; none until one is kept here. */
    public PaymentMethodAdapter3 getPaymentAdapter() {
        return paymentAdapter;
    }

    public AccountResponse getAccount() {
        return account;
    }

    /**
     * A null argument is ignored, so the previous account stays and nothing is saved; otherwise
     * the new account replaces it and is persisted.
     */
    public void setAccount(AccountResponse account) {
        if (account != null) {
            this.account = account;
            getRepository().save(account);
        }
    }

    /**
     * Only edits an account already set through setAccount; with none held, the given rider
     * account is dropped and nothing is saved.
     */
    public void setRiderAccount(RiderAccount accountV2) {
        if (account != null) {
            account.setRiderAccount(accountV2);
            getRepository().save(account);
        }
    }

    /**
     * Same rule as setRiderAccount: without a held account the personas are discarded.
     */
    public void setPersonas(PersonaList personas) {
        if (account != null) {
            account.setPersonas(personas);
            getRepository().save(account);
        }
    }

    public PricingSchemeInfo getAccountSettings() {
        return settings;
    }

    /**
     * Drops only the in-memory account; the repository copy and the other fields are left as they
     * are.
     */
    public void clear() {
        account = null;
    }

    /**
     * Created on first use against the application instance and reused after that.
     */
    public AccountResponseRepository getRepository() {
        if (repository == null) {
            repository = new AccountResponseRepository(ViaRiderApplication.getInstance());
        }
        return repository;
    }

    /**
     * A null account or subscription info throws inside the try and is caught, so the default name
     * is returned then as well as when the menu name is empty.
     */
    public String getViaPassName() {
        try {
            if (!TextUtils.isEmpty(account.getBuySubscriptionInfo().getMenuName())) {
                return account.getBuySubscriptionInfo().getMenuName();
            }
            return ViaRiderApplication.getInstance().getString(R.string.default_viapass_name);
        } catch (Exception exception) {

            return ViaRiderApplication.getInstance().getString(R.string.default_viapass_name);
        }
    }

    /**
     * Same fallback as getViaPassName, using the promo code info and the promo title string.
     */
    public String getPromoCodeTitle() {
        try {
            if (!TextUtils.isEmpty(account.getPromoCodeInfo().getMenuName())) {
                return account.getPromoCodeInfo().getMenuName();
            }
            return ViaRiderApplication.getInstance().getString(R.string.promo_code_title);
        } catch (Exception exception) {

            return ViaRiderApplication.getInstance().getString(R.string.promo_code_title);
        }
    }
}
