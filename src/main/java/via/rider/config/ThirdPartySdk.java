/*
 * Identifiers for third-party frameworks, listed by constant name in the frameworks array of
 * FeaturesConfig.
 */
package via.rider.config;

import java.io.Serializable;

public enum ThirdPartySdk implements Serializable {
    REMOVED_SDK1, BRANCH, RADAR, LEANPLUM, APPSFLYER, MPARTICLE, REMOVED_SDK2
}
