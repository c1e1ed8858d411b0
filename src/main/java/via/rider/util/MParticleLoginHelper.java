/*
 * Identifies the user to mParticle with an email and a customer id taken from the mobile number.
 * After a failed attempt it retries, guarded by a static counter that all calls share. A
 * successful signup also logs a billing analytics event. The login_success event is logged as soon
 * as the request is sent, before the identity result arrives.
 */
package via.rider.util;

import com.mparticle.MParticle;
import com.mparticle.identity.IdentityApiRequest;
import com.mparticle.identity.MParticleUser;

import via.rider.model.SignupMethod;

public class MParticleLoginHelper {

    private static final ViaLogger logger = ViaLogger.forClass(MParticleLoginHelper.class);
    /**
     * Shared by every call: one retry is allowed until a success sets the counter back to 1.
     */
    private static int retryCount = 1;

    public static void loginToMParticle(SignupMethod signupMethod, String email, String mobile) {
        IdentityApiRequest identityApiRequest = IdentityApiRequest.withEmptyUser()
                .email(email)
                .customerId(String.valueOf(mobile))
                .build();
        MParticle.getInstance().Identity().login(identityApiRequest)
                .addFailureListener(result -> {
                    // The retry call is issued before the counter is decremented. Every failure,
                    // including the one that triggered a retry, is logged.
                    if(retryCount>0) {
                        loginToMParticle(signupMethod, email, mobile);
                        retryCount--;
                    }
                    logger.error("loginToMParticle() onFailure() Identity Error"+ result.toString());
                })
                .addSuccessListener(result -> {
                    final MParticleUser user = result.getUser();
                    logger.debug("loginToMParticle() onSuccess() user: " + user);
                    retryCount = 1;
                    if (SignupMethod.SIGNUP.equals(signupMethod)) {
                        AnalyticsEvents.logEvent("signup_billing_info_successful");
                    }
                });
        AnalyticsEvents.logEvent("login_success", "login_type", signupMethod.getValue());
    }
}
