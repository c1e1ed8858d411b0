/*
 * Enumerates three social networks: Facebook, Twitter and Instagram.
 */
package via.rider.config;

public enum  SocialNetwork {
    FACEBOOK,
    TWITTER,
    INSTAGRAM
}
