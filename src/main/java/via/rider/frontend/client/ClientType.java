/*
 * Kinds of client app; Jackson maps each constant by its exact name.
 */
package via.rider.frontend.client;

public enum ClientType {
    RIDER,
    DRIVER,
    INTERNAL
}
