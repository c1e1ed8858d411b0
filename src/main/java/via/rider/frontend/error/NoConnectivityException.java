/*
 * Extends IOException rather than TException, so any catch of IOException also takes it; its
 * message is fixed.
 */
package via.rider.frontend.error;

import java.io.IOException;

/**
 * Thrown before a web call is made when the device has no network connection.
 */
public class NoConnectivityException extends IOException {

    public NoConnectivityException() {
        super("No network connectivity");
    }
}
