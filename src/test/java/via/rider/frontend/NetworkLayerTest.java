package via.rider.frontend;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import singapore.lta.R;
import via.rider.AppRunner;
import via.rider.frontend.account2.SignUpRequest;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.frontend.error.PhoneVerificationUserError;
import via.rider.frontend.error.VoucherCodeError;
import via.rider.frontend.payment3.PaymentMethodRequest;
import via.rider.frontend.payment3.PaymentMethodType;
import via.rider.frontend.profile.ContactInfo;
import via.rider.frontend.profile.PersonName;
import via.rider.frontend.profile.PhoneDetails;
import via.rider.frontend.request.ApiRequest;
import via.rider.frontend.request.CreateAccount;
import via.rider.frontend.request.Login;
import via.rider.frontend.request.StartVerificationRequest;
import via.rider.frontend.response.AccountIdentityMessage;
import via.rider.frontend.response.AccountInfo;
import via.rider.frontend.verification.ContactMethod;
import via.rider.util.DeviceInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The network layer as the app uses it: its request classes (ApiRequest subclasses) go through ApiManager, ViaApi and
 * OkHttp to the stand-in server named in the default preference pref_server_base_url; answers come back to the
 * ResponseListener, errors to the ErrorListener as the class NetworkErrorParser maps them to.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkLayerTest {

    /**
     * New for every test, so each test gets an empty server with no accounts.
     */
    private AppRunner runner;
    private Application app;

    @Before
    public void setUp() {
        // The stand-in server, its URL in pref_server_base_url and an ApiManager built for it (getNewInstance).
        runner = new AppRunner();
        app = runner.app;
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    /** What a request delivered: the answer or the error, whichever listener was called. */
    private static final class Outcome<T> {
        /**
         * Filled by the ResponseListener via set; AtomicReference makes a value written on another
         * thread visible to the polling loop.
         */
        final AtomicReference<T> response = new AtomicReference<>();
        /**
         * Filled by the ErrorListener; normally only one of the two slots is ever set for a
         * request.
         */
        final AtomicReference<APIError> error = new AtomicReference<>();
    }

    /**
     * Returns the same holder it was given, so callers can chain into response or error.
     */
    private <T> Outcome<T> await(Outcome<T> outcome, ApiRequest<?, ?> request) throws InterruptedException {
        request.send();
        long end = System.currentTimeMillis() + 15000;
        // Idling the main looper runs any callbacks posted there; without it a listener delivered
        // on the main thread would never fire and the loop would time out after 15000 ms.
        while (outcome.response.get() == null && outcome.error.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test on timeout instead of returning an empty outcome that later asserts would
        // misread as a null answer.
        assertTrue("no listener was called", outcome.response.get() != null || outcome.error.get() != null);
        return outcome;
    }

    private Outcome<AccountInfo> createAccount(String email, String phone, String voucher) throws InterruptedException {
        Outcome<AccountInfo> o = new Outcome<>();
        // A null voucher sends no payment method at all; any other value is sent as a VOUCHER
        // payment method carrying that code.
        PaymentMethodRequest payment = voucher == null ? null : new PaymentMethodRequest(PaymentMethodType.VOUCHER, null, null, null, null, voucher);
        // The password secret12 here is the one the login calls later in the test must match.
        SignUpRequest signUp = new SignUpRequest(new PersonName("Dana", "Lee", null),
                new ContactInfo(email, phone, new PhoneDetails("SG", phone, "65"), false, false),
                "secret12", null, null, null, payment);
        // The listeners are the holder's setters, so the answer or the error lands straight in the
        // Outcome that await polls.
        return await(o, new CreateAccount(signUp, new DeviceInfo(app).getInfo(), null, null, o.response::set, o.error::set));
    }

    private Outcome<AccountIdentityMessage> login(String email, String password) throws InterruptedException {
        Outcome<AccountIdentityMessage> o = new Outcome<>();
        return await(o, new Login(email, password, null, new DeviceInfo(app).getInfo(), null, o.response::set, o.error::set));
    }

    @Test
    public void createdAccountLogsInAndTheAnswerReachesTheResponseListener() throws Exception {
        Outcome<AccountInfo> created = createAccount("dana@example.org", "+6591234567", null);
        assertNull("sign-up error: " + created.error.get(), created.error.get());
        assertEquals("dana@example.org", created.response.get().getRiderAccount().getRiderProfile().getContact().getEmail());

        Outcome<AccountIdentityMessage> in = login("dana@example.org", "secret12");
        assertNull("login error: " + in.error.get(), in.error.get());
        AccountIdentityMessage answer = in.response.get();
        assertEquals("dana@example.org", answer.getAccount().getRiderProfile().getContact().getEmail());
        assertTrue(runner.server.accountEmails().contains("dana@example.org"));
        assertNotNull(answer.getWhoAmI().getAuthToken());
        // Login must resolve to the same rider id that sign-up created, which ties the two calls
        // to one account.
        assertEquals(created.response.get().getWhoAmI().getId(), answer.getWhoAmI().getId());
    }

    @Test
    public void serverErrorsReachTheErrorListenerAsTheirMappedClass() throws Exception {
        // Precondition for the error cases below: an account to log in to with a wrong password.
        assertNull(createAccount("lee@example.org", "+6591112222", null).error.get());

        // A plain code: wrong password -> AuthError with the server's message.
        APIError wrongPassword = login("lee@example.org", "wrong-one").error.get();
        assertTrue("got " + wrongPassword, wrongPassword instanceof AuthError);
        assertEquals("AuthError", wrongPassword.getFrontendError());
        assertEquals("The password is wrong. Please try again.", wrongPassword.getMessage());
        assertNotNull(wrongPassword.getUUID());

        // A code whose class is read from the whole body (it keeps illegal_phone).
        Outcome<Object> verify = new Outcome<>();
        // The phone number 12 under country code 65 is what the server rejects as an illegal
        // phone.
        await(verify, new StartVerificationRequest(null, "65", "12", ContactMethod.SMS, null, new DeviceInfo(app).getInfo(),
                verify.response::set, verify.error::set));
        APIError badPhone = verify.error.get();
        assertTrue("got " + badPhone, badPhone instanceof PhoneVerificationUserError);
        assertEquals("This phone number is not valid.", badPhone.getMessage());
        // isIllegalPhone returns a Boolean object, so it is compared with Boolean.TRUE, not as a
        // primitive.
        assertEquals(Boolean.TRUE, ((PhoneVerificationUserError) badPhone).isIllegalPhone());

        // A code that carries the announcement branch: an unknown voucher at sign-up.
        APIError voucher = createAccount("sam@example.org", "+6598765432", "NOPE").error.get();
        assertTrue("got " + voucher, voucher instanceof VoucherCodeError);
        assertEquals("This voucher code is not valid.", voucher.getMessage());

        // No answer at all (server unreachable): the generic server error, the transport failure inside it.
        runner.server.stop();
        APIError unreachable = login("lee@example.org", "secret12").error.get();
        assertEquals(app.getString(R.string.error_server), unreachable.getMessage());
        // The cause carries the underlying transport exception, while the message is the app's
        // generic server error string.
        assertNotNull(unreachable.getCause());
    }
}
