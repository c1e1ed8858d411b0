/*
 * Has a single constant, so ANDROID is the only value this type can carry.
 */
package via.rider.frontend.client;

/**
 * Operating system of the calling app, used as client_os in ClientSpec.
 */
public enum ClientOs {
    ANDROID
}
