// Stand-in for Zendesk's Logger: keeps whether Zendesk logging is on.
package com.zendesk.logger;

public class Logger {
    private static volatile boolean loggable;

    public static void setLoggable(boolean isLoggable) {
        loggable = isLoggable;
    }
}
