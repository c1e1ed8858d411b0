/*
 * Enumerates six share channels, from SMS and email to a general option.
 */
package via.rider.config;

import java.io.Serializable;

public enum  ShareChannel implements Serializable {
    SMS,
    EMAIL,
    FACEBOOK,
    TWITTER,
    WHATSAPP,
    GENERAL
}
