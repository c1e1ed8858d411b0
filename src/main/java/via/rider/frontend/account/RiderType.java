/*
 * Has a single constant, so RIDER is the only value this type can carry.
 */
package via.rider.frontend.account;

/**
 * Kind of account a session belongs to, sent as acct_type in AccountSession.
 */
public enum RiderType {
    RIDER
}
