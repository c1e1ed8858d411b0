/*
 * Because Jackson matches the event_type string to a constant's name, renaming a constant breaks
 * reading that value from the server.
 */
package via.rider.frontend.payment2;

/**
 * Kind of a payment history event ("event_type"). Jackson matches these constants by name.
 */
public enum PaymentEventType {
    RIDE, RIDE_CANCEL, RIDE_NO_SHOW, RIDE_PASSENGER_COUNT_CHANGE,
    MANUAL_PAYMENT, REFUND, CREDIT_PURCHASE, REFUND_CREDIT,
    SUBSCRIPTION_PURCHASE, SUBSCRIPTION_REFUND,
    REFERRAL, REVOKE, BONUS, COMPENSATION
}
