// Stand-in for the rider backend behind via.rider.frontend.ViaApi (/account/rider, /account/general, /ops/rider,
// /rider/trip; a server not to be had here): keeps accounts, sessions, verification codes, payment methods,
// personas, credit, promo codes, proposals, rides and their state over time, cancellations, feedback, tips,
// prescheduled series and support actions in memory, and computes each answer from the request.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import static standin.Json.a;
import static standin.Json.bool;
import static standin.Json.dbl;
import static standin.Json.enumIndex;
import static standin.Json.geoPoint;
import static standin.Json.lng;
import static standin.Json.o;
import static standin.Json.path;
import static standin.Json.text;

/**
 * Serves the rider app's account, support, ride and prescheduling calls from state held only in
 * memory in this object, with fixed prices, drivers and timings in place of real dispatch and
 * payments. No timer moves a ride on: progress advances it by elapsed time whenever a request or
 * test accessor looks at it. Entering FINISHED charges the fare from credit first, then the
 * default method, recorded only as an Event. Errors are thrown as Failure, with the HTTP status
 * that fail picks from the code. The synchronized test accessors steer purchases, peak pricing and
 * held rides.
 */
final class RiderBackend {

    // ---- enum names in the app's declaration order (its mapper writes enums by index) ----
    static final String[] RIDE_SUPPLIERS = {"VIA", "FLEX", "SHARED_TAXI", "VIA_EXPRESS", "VIA_PRIVATE", "WAV", "PUBLIC_TRANSPORT"};
    static final String[] PERSONA_TYPES = {"PERSONAL", "SELF_BUSINESS", "CORPORATE_BUSINESS"};
    static final String[] CARD_TYPES = {"VISA", "MASTER_CARD", "AMEX", "DISCOVER", "JCB", "GOOGLE_PAY", "PAYPAL", "OPAL_PAY"};
    static final String[] CARD_LABELS = {"Visa", "Mastercard", "Amex", "Discover", "JCB", "Google Pay", "PayPal", "Opal"};
    static final String[] PAYMENT_TYPE_NAMES = {"Credit card", "Google Pay", "Apple Pay", "PayPal", "Venmo", "Opal", "Cash", "Card", "Voucher"};
    static final int PM_CREDIT_CARD = 0;
    static final int PM_VOUCHER = 8;
    static final int SUPPLIER_VIA = 0;
    static final int SUPPLIER_PRIVATE = 4;

    static final String CURRENCY = "SGD";
    static final ZoneId ZONE = ZoneId.of("Asia/Singapore");
    static final int MAX_PASSENGERS = 4;
    static final int MAX_CARDS = 5;
    static final int MAX_PERSONAS = 3;
    static final long PROPOSAL_TTL_SEC = 60;
    static final long CANCEL_FEE_CENTS = 500;
    static final long FREE_CANCEL_AFTER_ASSIGN_MS = 120_000;
    static final long TIMESLOT_SEC = 900;
    static final long CODE_TTL_MS = 10 * 60_000;
    static final long SEARCH_MS = 10_000;
    static final long NO_SHOW_WAIT_MS = 60_000;
    static final long FINISHED_SHOWN_MS = 20_000;
    static final long CANCELLED_SHOWN_MS = 20_000;
    static final String BT_PUBLIC_KEY = "standin-braintree-public-key";
    static final String SUPPORT_EMAIL = "support@example.com";
    static final String SUPPORT_PHONE = "+6560000000";
    static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]{2,}$");
    /** Misspelt mail domains that get a SuspiciousEmail question unless the rider overrides it. */
    static final Set<String> SUSPICIOUS_DOMAINS = new HashSet<>(java.util.Arrays.asList(
            "gmial.com", "gmai.com", "gmail.co", "gamil.com", "hotmial.com", "hotmail.co", "yaho.com", "yahoo.co", "outlok.com"));
    /** Card numbers the gateway declines (recognised through their encrypted form). */
    static final String[] DECLINED_CARD_NUMBERS = {"4000000000000002", "4000000000009995", "5100000000000008"};

    /** Ride states over time, in order; CANCELLED stands apart. */
    enum Stage { SEARCHING, DRIVER_ASSIGNED, ARRIVING, IN_RIDE, FINISHED, DONE, CANCELLED }

    // ---- state ----
    static final class PaymentMethod {
        long id;
        int type;
        String lastFour;
        int cardType;
        String zip;
        String holderFirst;
        String holderLast;
        String name;
        String voucherCode;
        boolean commuter;
    }

    static final class Persona {
        long id;
        int type;
        String email;
        Long defaultPaymentId;
        boolean autorenew;
        boolean autorefill;
    }

    static final class Event {
        String type;
        double ts;
        long amountCents;
        Long rideId;
        String description;
        boolean failed;
        boolean waived;
        boolean postRide;
        long creditCents;
        long directCents;
        String cardFour;
        Integer pmType;
        String pmName;
        long balanceAfter;
    }

    static final class Account {
        long id;
        String email;
        String password;
        String firstName;
        String lastName;
        String phone;
        String phoneIso;
        String phoneCountryCode;
        boolean phoneVerified;
        boolean emailVerified;
        boolean wavRequired;
        boolean marketing;
        String referralCode;
        long creditCents;
        boolean autoRefill;
        boolean autoRenew;
        Integer planId;
        long planExpiresMs;
        final List<PaymentMethod> methods = new ArrayList<>();
        final List<Persona> personas = new ArrayList<>();
        long activePersonaId;
        final Set<String> usedPromos = new HashSet<>();
        final List<Event> events = new ArrayList<>();
        double[] lastLocation;
    }

    static final class Proposal {
        long id;
        long accountId;
        double[] origin;
        double[] dest;
        String originText;
        String destText;
        int passengers;
        int supplier;
        long costCents;
        long baseCents;
        long extraCents;
        boolean peak;
        long pickupSec;
        long rideSec;
        double issueTs;
        double expiryTs;
        Long openingTs;
        Long closingTs;
        boolean cancelled;
        boolean accepted;
    }

    static final class Ride {
        long id;
        long accountId;
        Proposal p;
        Stage stage = Stage.SEARCHING;
        long stageSinceMs;
        long bookedMs;
        long assignedMs;
        Double pickupTs;
        Double dropoffTs;
        long cancelledMs;
        long driverId;
        String driverFirst;
        String driverLast;
        String driverPhone;
        long vanId;
        String plate;
        String vanModel;
        double[] vanStart;
        long feeCents;
        boolean feeRefunded;
        boolean charged;
        boolean feedbackGiven;
        Integer rideRating;
        Integer driverRating;
        String comments;
        String explanation;
        long tipCents;
        String expenseCode;
        String expenseNote;
        final List<String> supportReports = new ArrayList<>();
    }

    static final class Series {
        long id;
        long accountId;
        double[] origin;
        double[] dest;
        String originText;
        String destText;
        int passengers;
        String type;
        long costCents;
        final List<PreRide> rides = new ArrayList<>();
    }

    static final class PreRide {
        long id;
        Series series;
        long opening;
        long closing;
        boolean cancelled;
        boolean started;
    }

    static final class Promo {
        final String code;
        final long creditCents;
        final boolean wav;
        final boolean newRidersOnly;

        Promo(String code, long creditCents, boolean wav, boolean newRidersOnly) {
            this.code = code;
            this.creditCents = creditCents;
            this.wav = wav;
            this.newRidersOnly = newRidersOnly;
        }
    }

    private static final String[][] DRIVERS = {
            {"Ahmad", "Rahman", "SGX 1234 A", "Toyota Hiace"},
            {"Mei Ling", "Tan", "SGY 5821 K", "Hyundai Staria"},
            {"Rajesh", "Kumar", "SHB 3307 D", "Toyota Noah"},
            {"Wei Jie", "Lim", "SJK 9012 Z", "Mercedes Vito"},
    };

    private final SecureRandom random = new SecureRandom();
    private long nextId = 1000;
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>();   // phone digits -> {code, issuedMs}
    private final Set<String> verifiedPhones = new HashSet<>();
    private final Map<String, String> lastSms = new HashMap<>();
    private final Map<String, String> lastCode = new HashMap<>();
    private final Map<Long, Proposal> proposals = new HashMap<>();
    private final Map<Long, Ride> rides = new LinkedHashMap<>();
    private final Map<Long, Series> series = new LinkedHashMap<>();
    private final Map<String, Promo> promos = new LinkedHashMap<>();
    private final Set<String> vouchers = new HashSet<>();
    private final Set<String> declinedEncryptedNumbers = new HashSet<>();
    private final String baseUrl;
    private boolean purchasesAccepted = false;
    /** Whether the rider's city offers business profiles (only a test turns this off). */
    private boolean businessProfilesOffered = true;
    private boolean ridesHeld = false;
    /** Peak hours as a test set them (null: by the Singapore clock). */
    private Boolean peakForced = null;

    RiderBackend(String baseUrl) {
        this.baseUrl = baseUrl;
        promos.put("WELCOME10", new Promo("WELCOME10", 1000, false, true));
        promos.put("RIDE5", new Promo("RIDE5", 500, false, false));
        promos.put("WAVRIDER", new Promo("WAVRIDER", 0, true, false));
        vouchers.add("VOUCHER100");
        vouchers.add("COMMUTE2024");
        for (String n : DECLINED_CARD_NUMBERS) {
            declinedEncryptedNumbers.add(btEncrypt(n));
        }
    }

    // ============================================================ test accessors

    synchronized void setPurchasesAccepted(boolean accepted) {
        purchasesAccepted = accepted;
    }

    synchronized void setBusinessProfilesOffered(boolean offered) {
        businessProfilesOffered = offered;
    }

    synchronized String lastVerificationCode(String phone) {
        return findByPhone(lastCode, phone);
    }

    synchronized String lastSms(String phone) {
        return findByPhone(lastSms, phone);
    }

    synchronized List<String> accountEmails() {
        List<String> out = new ArrayList<>();
        for (Account a : accounts.values()) {
            out.add(a.email);
        }
        return out;
    }

    synchronized Long creditCents(String email) {
        Account a = byEmail(email);
        return a == null ? null : a.creditCents;
    }

    synchronized void holdRides(boolean held) {
        ridesHeld = held;
    }

    synchronized void setPeak(Boolean peak) {
        peakForced = peak;
    }

    synchronized Integer rideRating() {
        Ride r = latestRide();
        return r == null ? null : r.rideRating;
    }

    synchronized String rideState() {
        Ride r = latestRide();
        if (r == null) {
            return "NONE";
        }
        progress(r);
        return r.stage.name();
    }

    synchronized String advanceRide() {
        Ride r = latestRide();
        if (r == null) {
            return "NONE";
        }
        progress(r);
        if (r.stage.ordinal() < Stage.DONE.ordinal()) {
            enter(r, Stage.values()[r.stage.ordinal() + 1], System.currentTimeMillis());
        }
        return r.stage.name();
    }

    private Ride latestRide() {
        Ride last = null;
        for (Ride r : rides.values()) {
            last = r;
        }
        return last;
    }

    // ============================================================ helpers

    private synchronized long newId() {
        return ++nextId;
    }

    static String money(long cents) {
        return String.format(Locale.US, "S$%d.%02d", cents / 100, Math.abs(cents % 100));
    }

    /** "-S$6.30", "+S$5.00", "S$0.00". */
    static String signedMoney(long cents) {
        return (cents < 0 ? "-" : cents > 0 ? "+" : "") + money(Math.abs(cents));
    }

    static double nowSec() {
        return System.currentTimeMillis() / 1000.0;
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private static <V> V findByPhone(Map<String, V> map, String phone) {
        String d = digits(phone);
        if (d.isEmpty()) {
            return null;
        }
        V exact = map.get(d);
        if (exact != null) {
            return exact;
        }
        for (Map.Entry<String, V> e : map.entrySet()) {
            String k = e.getKey();
            if (Math.min(k.length(), d.length()) >= 6 && (k.endsWith(d) || d.endsWith(k))) {
                return e.getValue();
            }
        }
        return null;
    }

    private static boolean samePhone(String a, String b) {
        String x = digits(a);
        String y = digits(b);
        return !x.isEmpty() && !y.isEmpty() && Math.min(x.length(), y.length()) >= 6 && (x.endsWith(y) || y.endsWith(x));
    }

    static Failure fail(String code, String message) {
        int status = 400;
        if ("AuthError".equals(code)) {
            status = 401;
        } else if ("NoSuchRide".equals(code) || "NoSuchProposal".equals(code)) {
            status = 404;
        } else if ("PaymentError".equals(code) || "CreditCardInvalid".equals(code)) {
            status = 402;
        } else if ("AccountExistsError".equals(code) || "DoubleBookingError".equals(code)) {
            status = 409;
        }
        return new Failure(status, code, message);
    }

    /**
     * The value is only the hex of the UTF-8 text after the "$bt4|" prefix, so btDecrypt can read
     * it back. The gateway's client-side encryption instead produces ciphertext that only the
     * gateway can decrypt.
     */
    private static String btEncrypt(String value) {
        StringBuilder hex = new StringBuilder("$bt4|");
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** The text a client-side encrypted value holds, as the gateway decrypts it; null in another format. */
    private static String btDecrypt(String value) {
        if (value == null || !value.matches("\\$bt4\\|([0-9a-f]{2})*")) {
            return null;
        }
        byte[] bytes = new byte[(value.length() - 5) / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(value.substring(5 + 2 * i, 7 + 2 * i), 16);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** The brand (index in CARD_TYPES) that a card number's leading digits name, as the gateway tells it; else VISA. */
    private static int cardBrand(String number) {
        if (number == null) {
            return 0;
        }
        if (number.matches("(5[1-5]|2(22[1-9]|2[3-9]|[3-6]|7[01]|720)).*")) {
            return 1;
        }
        if (number.matches("3[47].*")) {
            return 2;
        }
        if (number.matches("6(011|5|4[4-9]).*")) {
            return 3;
        }
        return number.matches("35(2[89]|[3-8]).*") ? 4 : 0;
    }

    private String token() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private Account byEmail(String email) {
        if (email == null) {
            return null;
        }
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email.trim())) {
                return a;
            }
        }
        return null;
    }

    private Account byPhone(String phone) {
        for (Account a : accounts.values()) {
            if (samePhone(a.phone, phone)) {
                return a;
            }
        }
        return null;
    }

    /** The account of the session in whos_asking, null when the request carries none. */
    private Account optAuth(JsonNode body) {
        JsonNode who = path(body, "whos_asking");
        if (who == null) {
            return null;
        }
        String tok = text(who, "auth_token");
        Long id = lng(who, "id");
        Long accountId = tok == null ? null : sessions.get(tok);
        if (accountId == null || (id != null && !id.equals(accountId)) || !accounts.containsKey(accountId)) {
            throw fail("AuthError", "Your session has ended. Please log in again.");
        }
        return accounts.get(accountId);
    }

    private Account auth(JsonNode body) {
        Account a = optAuth(body);
        if (a == null) {
            throw fail("AuthError", "Please log in.");
        }
        return a;
    }

    private ObjectNode session(Account a) {
        String tok = token();
        sessions.put(tok, a.id);
        return o("acct_type", "RIDER", "id", a.id, "auth_token", tok);
    }

    private boolean isPeak(long epochSec) {
        if (peakForced != null) {
            return peakForced;
        }
        ZonedDateTime t = Instant.ofEpochSecond(epochSec).atZone(ZONE);
        int m = t.getHour() * 60 + t.getMinute();
        return (m >= 7 * 60 && m < 9 * 60 + 30) || (m >= 17 * 60 + 30 && m < 20 * 60);
    }

    private boolean subscribed(Account a) {
        if (a == null || a.planId == null) {
            return false;
        }
        renewIfDue(a);
        return a.planExpiresMs > System.currentTimeMillis();
    }

    /** An ended pass with auto-renew on is bought again for the same term, when billing accepts it. */
    private void renewIfDue(Account a) {
        Plan p = plan(a.planId);
        PaymentMethod m = defaultMethod(a);
        while (p != null && a.autoRenew && purchasesAccepted && m != null && a.planExpiresMs <= System.currentTimeMillis()) {
            a.planExpiresMs += p.days * 86_400_000L;
            Event e = new Event();
            e.type = "SUBSCRIPTION_PURCHASE";
            e.ts = nowSec();
            e.amountCents = p.cents;
            e.directCents = p.cents;
            e.cardFour = m.lastFour;
            e.pmType = m.type;
            e.pmName = m.name;
            e.description = p.title + " (renewed)";
            e.balanceAfter = a.creditCents;
            a.events.add(e);
        }
    }

    private Persona activePersona(Account a) {
        for (Persona p : a.personas) {
            if (p.id == a.activePersonaId) {
                return p;
            }
        }
        return a.personas.isEmpty() ? null : a.personas.get(0);
    }

    private PaymentMethod method(Account a, Long id) {
        if (id == null) {
            return null;
        }
        for (PaymentMethod m : a.methods) {
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }

    private PaymentMethod defaultMethod(Account a) {
        Persona p = activePersona(a);
        PaymentMethod m = p == null ? null : method(a, p.defaultPaymentId);
        if (m == null && !a.methods.isEmpty()) {
            m = a.methods.get(0);
        }
        return m;
    }

    // ============================================================ JSON of the state

    private ObjectNode phoneDetails(Account a) {
        return a.phone == null ? null : o("country_iso_code", a.phoneIso, "e164Format", a.phone, "country_code", a.phoneCountryCode);
    }

    private ObjectNode profile(Account a) {
        return o("name", o("first_name", a.firstName, "last_name", a.lastName),
                "contact", o("email", a.email, "phone", a.phone, "phone_details", phoneDetails(a),
                        "subscribe_to_mailing_list", a.marketing),
                "is_wav_required", a.wavRequired);
    }

    private ObjectNode card(Account a, PaymentMethod m) {
        boolean def = m == defaultMethod(a);
        if (m.lastFour == null) {
            return null;
        }
        return o("id", m.id, "last_four_digits", m.lastFour, "billing_zip", m.zip,
                "type", CARD_TYPES[Math.max(0, Math.min(CARD_TYPES.length - 1, m.cardType))],
                "is_default", def, "is_commuter_benefits", m.commuter, "cc_name", m.name,
                "cardholder_name", o("first_name", m.holderFirst, "last_name", m.holderLast));
    }

    private ObjectNode paymentMethod(Account a, PaymentMethod m) {
        // a card has no custom name of its own: the app names it by its brand and digits (cc_name)
        return o("id", m.id, "is_default", m == defaultMethod(a), "payment_method_name", m.lastFour == null ? m.name : null,
                "payment_method_type", String.valueOf(m.type), "credit_card_details", card(a, m));
    }

    private ObjectNode subscription(Account a) {
        if (!subscribed(a)) {
            return null;
        }
        Plan plan = plan(a.planId);
        String until = Instant.ofEpochMilli(a.planExpiresMs).atZone(ZONE).format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.US));
        return o("expiration_term", "Valid until " + until, "short_expiration_term", "until " + until,
                "title", plan.title, "info", "Your first passenger rides free on shared rides",
                "cost", money(plan.cents), "color", "#2E7D32");
    }

    private ObjectNode riderAccount(Account a) {
        List<ObjectNode> methods = new ArrayList<>();
        for (PaymentMethod m : a.methods) {
            methods.add(paymentMethod(a, m));
        }
        return o("rider_profile", profile(a),
                "account_balance", o("balance", (int) a.creditCents, "balance_ride_credit", (double) a.creditCents,
                        "balance_str", money(a.creditCents),
                        "balance_ride_credit_left_str", money(a.creditCents) + " ride credit left",
                        "balance_without_subscription_str", money(a.creditCents),
                        "multiple_currency_str", money(a.creditCents),
                        "do_auto_refill", a.autoRefill),
                "activated", true,
                "referral_code", a.referralCode,
                "auto_renew_subscription", a.autoRenew,
                "active_subscription", subscription(a),
                "payment_methods_details", a(methods),
                "email_verification_state", emailState(a));
    }

    private ObjectNode emailState(Account a) {
        return o("state", a.emailVerified ? "verified" : "not verified",
                "resend_title", "Resend verification email",
                "warning_title", a.emailVerified ? null : "Please verify " + a.email);
    }

    private ObjectNode persona(Persona p) {
        return o("id", p.id, "persona_type", PERSONA_TYPES[p.type], "email", p.email,
                "default_payment_method_id", p.defaultPaymentId, "autorenew", p.autorenew, "autorefill", p.autorefill);
    }

    private ObjectNode personaList(Account a) {
        List<ObjectNode> list = new ArrayList<>();
        for (Persona p : a.personas) {
            list.add(persona(p));
        }
        return o("personas", a(list), "active_persona_id", a.activePersonaId,
                "can_add_new_persona", businessProfilesOffered && a.personas.size() < MAX_PERSONAS);
    }

    static final class CreditOption {
        final int id;
        final long pay;
        final long grant;

        CreditOption(int id, long pay, long grant) {
            this.id = id;
            this.pay = pay;
            this.grant = grant;
        }
    }

    static final class Plan {
        final int id;
        final long cents;
        final int days;
        final String type;
        final String title;

        Plan(int id, long cents, int days, String type, String title) {
            this.id = id;
            this.cents = cents;
            this.days = days;
            this.type = type;
            this.title = title;
        }
    }

    static final CreditOption[] CREDIT_OPTIONS = {
            new CreditOption(1, 2000, 2200), new CreditOption(2, 5000, 5750), new CreditOption(3, 10000, 12000)};
    static final Plan[] PLANS = {
            new Plan(101, 4900, 7, "weekly", "Pass, 7 days"), new Plan(102, 14900, 30, "monthly", "Pass, 30 days")};

    private static CreditOption creditOption(Integer id) {
        for (CreditOption c : CREDIT_OPTIONS) {
            if (id != null && c.id == id) {
                return c;
            }
        }
        return null;
    }

    private static Plan plan(Integer id) {
        for (Plan p : PLANS) {
            if (id != null && p.id == id) {
                return p;
            }
        }
        return null;
    }

    private ObjectNode accountResponse(Account a) {
        List<ObjectNode> credit = new ArrayList<>();
        for (CreditOption c : CREDIT_OPTIONS) {
            String expl = "Pay " + money(c.pay) + ", get " + money(c.grant);
            credit.add(o("id", c.id, "amount_to_pay_in_cents", (int) c.pay, "amount_granted_in_cents", (int) c.grant,
                    "option_explanation", expl, "option_explanation_new", expl,
                    "option_body", money(c.grant - c.pay) + " bonus credit", "option_body_new", money(c.grant - c.pay) + " bonus",
                    "option_confirmation", "Buy " + money(c.grant) + " of ride credit for " + money(c.pay) + "?",
                    "currency", CURRENCY));
        }
        List<ObjectNode> plans = new ArrayList<>();
        for (Plan p : PLANS) {
            plans.add(o("id", p.id, "amount_to_pay_in_cents", (int) p.cents, "term_days", p.days, "type", p.type,
                    "includes_tax", true, "option_explanation", p.title + " for " + money(p.cents),
                    "option_body", "Unlimited shared rides for " + p.days + " days", "option_body_new", p.days + " days of shared rides",
                    "option_confirmation", "Buy " + p.title + " for " + money(p.cents) + "?", "currency", CURRENCY,
                    "color", "#2E7D32"));
        }
        return o("rider_account", riderAccount(a),
                "credit_purchase_options_new", a(credit),
                "buy_rides_info", o("page_header", "Ride credit", "page_sub_header", "Buy credit and save on every ride",
                        "autorefill_header", "Auto-refill", "autorefill_sub_header", "Refill " + money(CREDIT_OPTIONS[0].pay) + " when your credit runs low",
                        "autorefill_confirmation_text", "Turn on auto-refill?"),
                "subscription_purchase_options", a(plans),
                "buy_subscription_info", o("autorenew_header_internal", "Auto-renew", "autorenew_header", "Auto-renew",
                        "autorenew_sub_header", "Renew your pass when it ends", "autorenew_confirmation_text", "Turn on auto-renew?",
                        "menu_name", "Ride pass"),
                "personas", personaList(a),
                "server_provider", 0,
                "promo_codes_info", o("menu_name", "Promo codes"),
                "wav_info", o("is_wav_required", a.wavRequired, "wav_title", "Wheelchair accessible vehicle"),
                "bt_public_key", BT_PUBLIC_KEY,
                "waive_surcharge_threshold", 0,
                "app_url", baseUrl);
    }

    private static ObjectNode place(double[] ll, String description) {
        String desc = description;
        if (desc == null || desc.isEmpty()) {
            Geo.Place near = Geo.nearest(ll[0], ll[1], 300);
            desc = near != null ? near.description() : String.format(Locale.US, "%.5f, %.5f", ll[0], ll[1]);
        }
        String shortDesc = desc.contains(",") ? desc.substring(0, desc.indexOf(',')) : desc;
        return o("latlng", geoPoint(ll[0], ll[1]), "description", desc, "short_description", shortDesc,
                "title", shortDesc, "corner_short_description", shortDesc, "full_address_and_business", desc);
    }

    private static ObjectNode searchResult(double[] ll, String text) {
        return o("latlng", geoPoint(ll[0], ll[1]), "search_term", text, "geocoded_addr", text, "is_manually_selected", false);
    }

    private static String etaText(long seconds) {
        long min = Math.max(1, Math.round(seconds / 60.0));
        return min + " min";
    }

    private static ObjectNode stopEta(double[] ll, String desc, double etaTs, double ttc, String description) {
        return o("location", place(ll, desc), "eta_ts", etaTs, "time_to_completion", ttc,
                "internal_eta_ts", (long) etaTs, "eta_description", description,
                "eta_description_list", a(description), "walking_distance_in_meters", 0);
    }

    private ObjectNode proposalRideInfo(Proposal p) {
        double now = nowSec();
        double pickupTs = p.openingTs != null ? p.openingTs : now + p.pickupSec;
        double dropTs = pickupTs + p.rideSec;
        return o("rider_id", p.accountId, "n_passengers", p.passengers,
                "origin", place(p.origin, p.originText), "destination", place(p.dest, p.destText),
                "pickup", stopEta(p.origin, p.originText, pickupTs, pickupTs - now, p.openingTs != null ? clock(p.openingTs) : etaText(p.pickupSec)),
                "dropoff", stopEta(p.dest, p.destText, dropTs, dropTs - now, clock((long) dropTs)),
                "ride_cost", (int) p.costCents, "ride_cost_str", money(p.costCents),
                "should_show_booking_confirmation", false,
                "booking_pickup_header", "Pick-up", "booking_eta_header", "Arrives", "booking_cost_header", "Price",
                "show_tipping", false);
    }

    private static String clock(long epochSec) {
        return Instant.ofEpochSecond(epochSec).atZone(ZONE).format(DateTimeFormatter.ofPattern("h:mm a", Locale.US));
    }

    private ObjectNode proposalJson(Proposal p) {
        return o("proposal_id", p.id, "ride_info", proposalRideInfo(p), "issue_ts", p.issueTs,
                "expiry_ts", p.expiryTs, "time_to_expiry", Math.max(0, p.expiryTs - nowSec()),
                "is_new", false, "description_label", p.supplier == SUPPLIER_PRIVATE ? "Private ride" : "Shared ride");
    }

    private ObjectNode fareBreakdown(Proposal p) {
        return o("breakdown_header", "Fare breakdown",
                "base_price", money(p.baseCents), "base_price_message", "Fare for 1 passenger",
                "extra_rider_price", p.passengers > 1 ? money(p.extraCents) : null,
                "extra_rider_message", p.passengers > 1 ? "more passenger(s)" : null,
                "price_change", p.peak ? "+20%" : null, "price_change_message", p.peak ? "Peak hours" : null,
                "price_change_type", p.peak ? "Peak" : "Default",
                "total", money(p.costCents), "description", "Prices are in " + CURRENCY + " and include taxes");
    }

    // ---- ride progress over time ----

    private void enter(Ride r, Stage s, long now) {
        r.stage = s;
        r.stageSinceMs = now;
        if (s == Stage.DRIVER_ASSIGNED) {
            r.assignedMs = now;
            String[] d = DRIVERS[(int) (r.id % DRIVERS.length)];
            r.driverId = 500 + r.id % DRIVERS.length;
            r.driverFirst = d[0];
            r.driverLast = d[1];
            r.plate = d[2];
            r.vanModel = d[3];
            r.vanId = 700 + r.id % DRIVERS.length;
            r.driverPhone = "+6581" + String.format("%06d", r.driverId * 37 % 1000000);
            r.vanStart = Geo.offset(r.p.origin[0], r.p.origin[1], (r.id * 73) % 360, 1500);
        } else if (s == Stage.IN_RIDE) {
            r.pickupTs = now / 1000.0;
        } else if (s == Stage.FINISHED) {
            r.dropoffTs = now / 1000.0;
            chargeRide(r);
        }
    }

    /**
     * How long a ride stays in a stage: the search, the driver's drive to the pick-up and the ride take the times
     * the proposal computed from the straight-line distance; the wait at the pick-up is the no-show window.
     */
    private long stageDurationMs(Ride r) {
        switch (r.stage) {
            case SEARCHING:
                return SEARCH_MS;
            case DRIVER_ASSIGNED:
                return r.p.pickupSec * 1000;
            case ARRIVING:
                return NO_SHOW_WAIT_MS;
            case IN_RIDE:
                return r.p.rideSec * 1000;
            case FINISHED:
                return FINISHED_SHOWN_MS;
            default:
                return Long.MAX_VALUE / 4;
        }
    }

    /** Moves a ride on by elapsed time, stage by stage, until DONE. */
    private void progress(Ride r) {
        if (ridesHeld) {
            return;
        }
        long now = System.currentTimeMillis();
        while (r.stage.ordinal() < Stage.DONE.ordinal() && now - r.stageSinceMs >= stageDurationMs(r)) {
            long at = r.stageSinceMs + stageDurationMs(r);
            enter(r, Stage.values()[r.stage.ordinal() + 1], at);
        }
    }

    private double stageFraction(Ride r) {
        return Math.min(1.0, Math.max(0.0, (System.currentTimeMillis() - r.stageSinceMs) / (double) stageDurationMs(r)));
    }

    private long stageRemainingSec(Ride r) {
        return Math.max(0, (r.stageSinceMs + stageDurationMs(r) - System.currentTimeMillis()) / 1000);
    }

    private double[] vanPosition(Ride r) {
        double f = stageFraction(r);
        switch (r.stage) {
            case DRIVER_ASSIGNED:
                return new double[]{r.vanStart[0] + (r.p.origin[0] - r.vanStart[0]) * f, r.vanStart[1] + (r.p.origin[1] - r.vanStart[1]) * f};
            case ARRIVING:
                return r.p.origin;
            case IN_RIDE:
                return new double[]{r.p.origin[0] + (r.p.dest[0] - r.p.origin[0]) * f, r.p.origin[1] + (r.p.dest[1] - r.p.origin[1]) * f};
            default:
                return r.p.dest;
        }
    }

    private static String rideStatus(Stage s) {
        switch (s) {
            case SEARCHING:
                return "SEARCHING_FOR_DRIVER";
            case DRIVER_ASSIGNED:
            case ARRIVING:
                return "ACCEPTED";
            case IN_RIDE:
                return "BOARDED";
            case CANCELLED:
                return "CANCELLED";
            default:
                return "FINISHED";
        }
    }

    private long cancellationFee(Ride r) {
        switch (r.stage) {
            case SEARCHING:
                return 0;
            case DRIVER_ASSIGNED:
                return System.currentTimeMillis() - r.assignedMs < FREE_CANCEL_AFTER_ASSIGN_MS ? 0 : CANCEL_FEE_CENTS;
            case ARRIVING:
                return CANCEL_FEE_CENTS;
            default:
                return -1;
        }
    }

    private ObjectNode rideDetails(Ride r) {
        double now = nowSec();
        Proposal p = r.p;
        ObjectNode info = o("rider_id", r.accountId, "n_passengers", p.passengers,
                "origin", place(p.origin, p.originText), "destination", place(p.dest, p.destText),
                "ride_cost", (int) p.costCents, "ride_cost_str", money(p.costCents),
                "show_tipping", r.stage.ordinal() >= Stage.IN_RIDE.ordinal() && r.stage != Stage.CANCELLED,
                "header", r.stage == Stage.SEARCHING ? "Finding your driver" : null);
        double pickupTtc;
        double dropTtc;
        String pickupText;
        switch (r.stage) {
            case SEARCHING:
                pickupTtc = stageRemainingSec(r) + p.pickupSec;
                dropTtc = pickupTtc + p.rideSec;
                pickupText = etaText((long) pickupTtc);
                break;
            case DRIVER_ASSIGNED:
                pickupTtc = stageRemainingSec(r);
                dropTtc = pickupTtc + NO_SHOW_WAIT_MS / 2000 + p.rideSec;
                pickupText = etaText((long) pickupTtc);
                break;
            case ARRIVING:
                pickupTtc = 0;
                dropTtc = stageRemainingSec(r) + p.rideSec;
                pickupText = "Your driver is here";
                info.put("seconds_to_no_show", (int) stageRemainingSec(r));
                break;
            case IN_RIDE:
                pickupTtc = 0;
                dropTtc = stageRemainingSec(r);
                pickupText = "Picked up";
                break;
            default:
                pickupTtc = 0;
                dropTtc = 0;
                pickupText = "Picked up";
        }
        info.set("pickup", stopEta(p.origin, p.originText, now + pickupTtc, pickupTtc, pickupText));
        info.set("dropoff", stopEta(p.dest, p.destText, now + dropTtc, dropTtc, clock((long) (now + dropTtc))));
        if (r.driverFirst != null) {
            double[] van = vanPosition(r);
            info.put("driver_id", r.driverId);
            info.put("van_id", r.vanId);
            info.set("driver_info", o("driver_id", r.driverId, "name", o("first_name", r.driverFirst, "last_name", r.driverLast),
                    "contact", o("phone", r.driverPhone), "license_number", "DL" + r.driverId));
            info.set("van_info", o("van_id", r.vanId, "plate_number", r.plate, "van_name", r.vanModel, "capacity", 6,
                    "van_identifier", r.plate, "current_location", o("latlng", geoPoint(van[0], van[1]),
                            "bearing", Geo.bearing(van[0], van[1], r.stage == Stage.IN_RIDE ? p.dest[0] : p.origin[0], r.stage == Stage.IN_RIDE ? p.dest[1] : p.origin[1])),
                    "van_description_first_str", "Silver " + r.vanModel, "van_description_second_str", r.plate,
                    "plate_number_str", r.plate, "van_model", r.vanModel));
            info.set("driver_state", o("state", "assigned", "title", r.driverFirst + " is on the way",
                    "sub_title", r.plate));
            info.put("show_gsv_in_boarding_pass", true);
            info.put("gsv_lat", p.origin[0]);
            info.put("gsv_lng", p.origin[1]);
            info.put("gsv_heading", 0.0);
        }
        long fee = cancellationFee(r);
        ObjectNode spec = null;
        if (fee >= 0) {
            double cliff = r.stage == Stage.DRIVER_ASSIGNED && fee == 0 ? (r.assignedMs + FREE_CANCEL_AFTER_ASSIGN_MS) / 1000.0 : now;
            spec = o("cancellation_fee_str", money(fee > 0 ? fee : CANCEL_FEE_CENTS), "issue_ts", now,
                    "cancellation_cliff_ts", cliff, "time_to_cliff", Math.max(0, cliff - now));
        }
        return o("ride_id", r.id, "ride_info", info, "status", rideStatus(r.stage), "cancellation_spec", spec,
                "show_masked_number", r.driverFirst != null,
                "end_ride_feedback_message", r.stage == Stage.FINISHED ? "How was your ride with " + r.driverFirst + "?" : null);
    }

    private ObjectNode historyRide(Ride r) {
        Proposal p = r.p;
        return o("ride_id", r.id, "number_of_passengers", p.passengers,
                "pickup_ts", r.pickupTs != null ? r.pickupTs : r.bookedMs / 1000.0,
                "origin_address", addressLines(p.origin, p.originText),
                "destination_address", addressLines(p.dest, p.destText),
                "driver_name", r.driverFirst, "van_type", r.vanModel, "van_license_plate", r.plate,
                "total_price", money(p.costCents + r.tipCents), "ride_cost_str", money(p.costCents),
                "ride_supplier", RIDE_SUPPLIERS[p.supplier], "persona_type", "PERSONAL");
    }

    private static ArrayNode addressLines(double[] ll, String text) {
        String t = text;
        if (t == null || t.isEmpty()) {
            Geo.Place near = Geo.nearest(ll[0], ll[1], 300);
            t = near != null ? near.description() : String.format(Locale.US, "%.5f, %.5f", ll[0], ll[1]);
        }
        int comma = t.indexOf(',');
        return comma < 0 ? a(t) : a(t.substring(0, comma).trim(), t.substring(comma + 1).trim());
    }

    // ---- money ----

    /** Takes cents from credit first, then from the default card; records and returns the event. */
    private Event charge(Account a, String type, long cents, Long rideId, String description) {
        Event e = new Event();
        e.type = type;
        e.ts = nowSec();
        e.amountCents = cents;
        e.rideId = rideId;
        e.description = description;
        long fromCredit = Math.min(Math.max(0, a.creditCents), cents);
        long direct = cents - fromCredit;
        PaymentMethod m = defaultMethod(a);
        if (direct > 0 && m == null) {
            e.failed = true;
        } else {
            a.creditCents -= fromCredit;
            e.creditCents = fromCredit;
            e.directCents = direct;
            if (direct > 0) {
                e.cardFour = m.lastFour;
                e.pmType = m.type;
                e.pmName = m.name;
            }
        }
        e.balanceAfter = a.creditCents;
        a.events.add(e);
        return e;
    }

    private void chargeRide(Ride r) {
        if (r.charged) {
            return;
        }
        r.charged = true;
        Account a = accounts.get(r.accountId);
        if (a == null) {
            return;
        }
        Event e = charge(a, "RIDE", r.p.costCents, r.id, "Ride to " + firstPart(r.p.destText));
        e.waived = r.p.costCents == 0;
        autoRefill(a);
    }

    private void autoRefill(Account a) {
        if (a.autoRefill && a.creditCents < 500 && purchasesAccepted && defaultMethod(a) != null) {
            CreditOption c = CREDIT_OPTIONS[0];
            addCreditPurchase(a, c);
        }
    }

    private void addCreditPurchase(Account a, CreditOption c) {
        PaymentMethod m = defaultMethod(a);
        a.creditCents += c.grant;
        Event e = new Event();
        e.type = "CREDIT_PURCHASE";
        e.ts = nowSec();
        e.amountCents = c.pay;
        e.directCents = c.pay;
        e.cardFour = m == null ? null : m.lastFour;
        e.pmType = m == null ? null : m.type;
        e.pmName = m == null ? null : m.name;
        e.description = money(c.grant) + " ride credit";
        e.balanceAfter = a.creditCents;
        a.events.add(e);
    }

    private static String firstPart(String s) {
        if (s == null) {
            return "your destination";
        }
        int comma = s.indexOf(',');
        return comma < 0 ? s : s.substring(0, comma);
    }

    /**
     * Amounts go out signed as the app reads them: what the rider pays negative (a negative direct amount is a charge
     * to the card, a negative credit amount ride credit spent), what is given back positive and marked "+".
     */
    private ObjectNode eventJson(Account a, Event e) {
        Ride r = e.rideId == null ? null : rides.get(e.rideId);
        long sign = "BONUS".equals(e.type) || "REFUND".equals(e.type) ? 1 : -1;
        return o("event_type", e.type, "ride_details", r == null ? null : historyRide(r), "event_ts", e.ts,
                "amount", (double) (sign * e.amountCents), "amount_str", signedMoney(sign * e.amountCents),
                "credit_balance", money(e.balanceAfter), "failed", e.failed, "waived", e.waived, "post_ride", e.postRide,
                "direct_amount", (double) (sign * e.directCents), "direct_amount_str", signedMoney(sign * e.directCents),
                "credit_amount", (double) (sign * e.creditCents), "credit_amount_str", signedMoney(sign * e.creditCents),
                "card_four_digits", e.cardFour, "event_description", e.description,
                "payment_method_type", e.pmType == null ? null : String.valueOf(e.pmType),
                // a card's name without its digits: the app puts card_four_digits after the name itself
                "payment_method_name", e.cardFour == null ? e.pmName : e.pmName.replace(" •••• " + e.cardFour, ""),
                "currency", CURRENCY);
    }

    // ---- validation of what riders send ----

    private static void requireEmail(String email, String code) {
        if (email == null || !EMAIL.matcher(email.trim()).matches()) {
            throw fail(code, "Please enter a valid email address.");
        }
    }

    private static String phoneDigitsChecked(String phone) {
        String d = digits(phone);
        if (d.length() < 8 || d.length() > 15) {
            throw fail("ContactDataInvalid", "Please enter a valid phone number.");
        }
        return d;
    }

    /** A payment method from the app's PaymentMethodRequest (payment3), checked as a gateway would. */
    private PaymentMethod paymentMethodFrom(JsonNode pm, String firstName, String lastName) {
        int type = enumIndex(path(pm, "payment_method_type"), "0", "1", "2", "3", "4", "5", "6", "7", "8");
        String voucher = text(pm, "voucher_code");
        JsonNode cc = path(pm, "credit_card_details");
        PaymentMethod m = new PaymentMethod();
        m.id = newId();
        if (voucher != null && !voucher.trim().isEmpty() || type == PM_VOUCHER) {
            String v = voucher == null ? "" : voucher.trim().toUpperCase(Locale.ROOT);
            if (!vouchers.contains(v)) {
                throw fail("VoucherCodeError", "This voucher code is not valid.");
            }
            m.type = PM_VOUCHER;
            m.voucherCode = v;
            m.name = "Voucher " + v;
            return m;
        }
        if (cc != null) {
            JsonNode view = path(cc, "viewable_data");
            JsonNode secret = path(cc, "sensitive_data");
            String last4 = text(view, "last_four_digits");
            String zip = text(view, "billing_zip");
            String number = text(secret, "encrypted_card_number");
            String cvv = text(secret, "encrypted_card_cvv");
            String month = text(secret, "encrypted_card_expiration_month");
            String year = text(secret, "encrypted_card_expiration_year");
            if (last4 == null || !last4.matches("\\d{4}") || number == null || number.isEmpty()
                    || cvv == null || cvv.isEmpty() || month == null || year == null) {
                throw fail("CreditCardInvalid", "Please check the card number, expiry date and CVV.");
            }
            // the billing postal code is optional: the app's card form sends it only when it requires it, which it never does
            if (declinedEncryptedNumbers.contains(number)) {
                // Only the numbers in DECLINED_CARD_NUMBERS are refused, matched by their encoded
                // form. No issuer check is made and the CVV is never compared, as a real gateway
                // would do.
                throw fail("CreditCardInvalid", "Your card was declined. Please use another card.");
            }
            checkExpiry(month, year);
            m.type = PM_CREDIT_CARD;
            m.lastFour = last4;
            m.zip = zip == null ? null : zip.trim();
            int ct = enumIndex(path(view, "type"), CARD_TYPES);
            m.cardType = ct < 0 ? cardBrand(btDecrypt(number)) : ct;
            m.holderFirst = text(view, "cardholder_name", "first_name") != null ? text(view, "cardholder_name", "first_name") : firstName;
            m.holderLast = text(view, "cardholder_name", "last_name") != null ? text(view, "cardholder_name", "last_name") : lastName;
            m.name = CARD_LABELS[m.cardType] + " •••• " + last4;
            m.commuter = Boolean.TRUE.equals(bool(view, "is_commuter_benefits"));
            return m;
        }
        String nonce = text(pm, "nonce");
        if (nonce != null && !nonce.isEmpty() && type > 0) {
            m.type = type;
            m.name = PAYMENT_TYPE_NAMES[type];
            return m;
        }
        throw fail("CreditCardInvalid", "Please enter your card details.");
    }

    /**
     * Expiry parts come encrypted the client-side way ("$bt4|" + the hex of the text); the month and year are
     * recovered by trying every plausible value, and an expired or impossible date is refused.
     */
    private void checkExpiry(String encMonth, String encYear) {
        if (!encMonth.startsWith("$bt4|") || !encYear.startsWith("$bt4|")) {
            return; // another gateway's format: nothing to check here
        }
        int month = -1;
        for (int mm = 1; mm <= 12 && month < 0; mm++) {
            if (btEncrypt(String.valueOf(mm)).equals(encMonth) || btEncrypt(String.format("%02d", mm)).equals(encMonth)) {
                month = mm;
            }
        }
        LocalDate today = LocalDate.now(ZONE);
        int year = -1;
        for (int yy = today.getYear() - 30; yy <= today.getYear() + 30 && year < 0; yy++) {
            if (btEncrypt(String.valueOf(yy)).equals(encYear) || btEncrypt(String.format("%02d", yy % 100)).equals(encYear)) {
                year = yy;
            }
        }
        if (month < 0 || year < 0) {
            throw fail("CreditCardInvalid", "The expiry date is not valid.");
        }
        if (year < today.getYear() || (year == today.getYear() && month < today.getMonthValue())) {
            throw fail("CreditCardInvalid", "This card has expired.");
        }
    }

    private void applyPromo(Account a, String rawCode) {
        String code = rawCode == null ? "" : rawCode.trim().toUpperCase(Locale.ROOT);
        Promo p = promos.get(code);
        if (p == null) {
            throw fail("InvalidPromoCode", "This promo code is not valid.");
        }
        if (a != null && a.usedPromos.contains(code)) {
            throw fail("InvalidPromoCode", "You have already used this promo code.");
        }
        if (a != null && p.newRidersOnly && hasRides(a)) {
            throw fail("InvalidPromoCode", "This promo code is for new riders only.");
        }
        if (a == null) {
            return;
        }
        a.usedPromos.add(code);
        if (p.wav) {
            a.wavRequired = true;
        }
        if (p.creditCents > 0) {
            a.creditCents += p.creditCents;
            Event e = new Event();
            e.type = "BONUS";
            e.ts = nowSec();
            e.amountCents = p.creditCents;
            e.creditCents = p.creditCents;
            e.description = "Promo code " + code;
            e.balanceAfter = a.creditCents;
            a.events.add(e);
        }
    }

    private boolean hasRides(Account a) {
        for (Ride r : rides.values()) {
            if (r.accountId == a.id) {
                return true;
            }
        }
        return false;
    }

    // ============================================================ account service

    ObjectNode login(JsonNode b) {
        String email = text(b, "email");
        String password = text(b, "password");
        Account a = byEmail(email);
        if (a == null) {
            throw fail("AuthError", "There is no account with this email address.");
        }
        if (password == null || !password.equals(a.password)) {
            throw fail("AuthError", "The password is wrong. Please try again.");
        }
        double[] loc = Json.latLng(path(b, "location"));
        if (loc != null) {
            a.lastLocation = loc;
        }
        return o("account", riderAccount(a), "my_identity", session(a), "message", "Welcome back, " + a.firstName + "!");
    }

    ObjectNode logOut(JsonNode b) {
        String tok = text(b, "whos_asking", "auth_token");
        if (tok != null) {
            sessions.remove(tok);
        }
        return o();
    }

    private void checkNewAccount(JsonNode contact, JsonNode name, String password, boolean checkPassword) {
        String first = text(name, "first_name");
        String last = text(name, "last_name");
        if (first == null || first.trim().isEmpty() || last == null || last.trim().isEmpty()) {
            throw fail("NameInvalidError", "Please enter your first and last name.");
        }
        String email = text(contact, "email");
        requireEmail(email, "ContactDataInvalid");
        if (byEmail(email) != null) {
            throw fail("AccountExistsError", "An account with this email address already exists. Please log in.");
        }
        String phone = text(contact, "phone");
        if (phone == null) {
            phone = text(contact, "phone_details", "e164Format");
        }
        phoneDigitsChecked(phone);
        if (byPhone(phone) != null) {
            throw fail("AccountExistsError", "An account with this phone number already exists. Please log in.");
        }
        if (checkPassword && (password == null || password.length() < 6)) {
            throw fail("ContactDataInvalid", "Your password needs at least 6 characters.");
        }
        String domain = email.substring(email.indexOf('@') + 1).trim().toLowerCase(Locale.ROOT);
        if (SUSPICIOUS_DOMAINS.contains(domain) && !Boolean.TRUE.equals(bool(contact, "override_suspicious_email"))) {
            throw fail("SuspiciousEmail", "Did you mean to type " + email + "? Please check your email address.");
        }
    }

    ObjectNode checkNewAccountValid(JsonNode b) {
        checkNewAccount(path(b, "contact"), path(b, "person_name"), text(b, "password"), text(b, "password") != null);
        return o("above_cc_text", "Add a payment method for your rides",
                "below_cc_text", "You are only charged after each ride",
                "bt_public_key", BT_PUBLIC_KEY, "should_verify_phone", true);
    }

    ObjectNode createAccount(JsonNode b) {
        JsonNode info = path(b, "rider_info");
        JsonNode contact = path(info, "contact");
        JsonNode name = path(info, "name");
        String password = text(info, "password");
        checkNewAccount(contact, name, password, true);
        String promo = text(info, "promo_code");
        if (promo != null && !promo.trim().isEmpty()) {
            applyPromo(null, promo); // refuses an unknown code before anything is created
        }
        Account a = new Account();
        a.id = newId();
        a.email = text(contact, "email").trim();
        a.password = password;
        a.firstName = text(name, "first_name").trim();
        a.lastName = text(name, "last_name").trim();
        String phone = text(contact, "phone");
        a.phone = phone != null ? phone : text(contact, "phone_details", "e164Format");
        a.phoneIso = text(contact, "phone_details", "country_iso_code");
        a.phoneCountryCode = text(contact, "phone_details", "country_code");
        a.phoneVerified = findByPhone(toMap(verifiedPhones), a.phone) != null;
        a.marketing = Boolean.TRUE.equals(bool(contact, "subscribe_to_mailing_list"));
        a.referralCode = (a.firstName.replaceAll("[^A-Za-z]", "") + a.id).toUpperCase(Locale.ROOT);
        JsonNode pm = path(info, "payment_method_details");
        PaymentMethod m = pm == null ? null : paymentMethodFrom(pm, a.firstName, a.lastName);
        Persona personal = new Persona();
        personal.id = newId();
        personal.type = 0;
        personal.email = a.email;
        if (m != null) {
            a.methods.add(m);
            personal.defaultPaymentId = m.id;
        }
        a.personas.add(personal);
        a.activePersonaId = personal.id;
        double[] loc = Json.latLng(path(b, "location"));
        a.lastLocation = loc;
        accounts.put(a.id, a);
        if (promo != null && !promo.trim().isEmpty()) {
            applyPromo(a, promo);
        }
        return o("account", riderAccount(a), "my_identity", session(a), "message", "Welcome, " + a.firstName + "!",
                "announcement", o("announcement_id", a.id, "title", "Verify your email",
                        "body", "We sent a link to " + a.email + ".", "show_once", true,
                        "buttons", a(o("label", "OK", "action", "dismiss"))));
    }

    private static Map<String, Boolean> toMap(Set<String> set) {
        Map<String, Boolean> m = new HashMap<>();
        for (String s : set) {
            m.put(s, Boolean.TRUE);
        }
        return m;
    }

    ObjectNode forgotPassword(JsonNode b) {
        String phone = text(b, "phone");
        String email = text(b, "email");
        Account a = null;
        if (phone != null && !digits(phone).isEmpty()) {
            a = byPhone(phone);
        } else if (email != null) {
            a = byEmail(email);
        }
        if (a == null) {
            throw fail("IncorrectIdentificationDetailsError", "We couldn't find an account with these details.");
        }
        StringBuilder pw = new StringBuilder();
        String chars = "abcdefghjkmnpqrstuvwxyz23456789";
        for (int i = 0; i < 8; i++) {
            pw.append(chars.charAt(random.nextInt(chars.length())));
        }
        a.password = pw.toString();
        final long accountId = a.id;
        sessions.values().removeIf(id -> id == accountId);
        // No SMS is sent: the new password is only stored, for lastSms to return.
        lastSms.put(digits(a.phone), "Your new password is " + a.password);
        return o("message", "We sent a new password by SMS to " + a.phone + ".");
    }

    ObjectNode changePassword(JsonNode b) {
        Account a = auth(b);
        String current = text(b, "current_password");
        String next = text(b, "new_password");
        if (current == null || !current.equals(a.password)) {
            throw fail("ContactDataInvalid", "Your current password is wrong.");
        }
        if (next == null || next.length() < 6) {
            throw fail("ContactDataInvalid", "Your new password needs at least 6 characters.");
        }
        a.password = next;
        sessions.values().removeIf(id -> id == a.id);
        return o("new_identity", session(a), "message", "Your password was changed.");
    }

    ObjectNode getAccount(JsonNode b) {
        return accountResponse(auth(b));
    }

    ObjectNode getCommuterBenefits(JsonNode b) {
        optAuth(b);
        return o("commuter_benefits_bins", a("400011", "510011", "601100"));
    }

    ObjectNode removeCreditCard(JsonNode b) {
        Account a = auth(b);
        Long id = lng(b, "payment_method_id");
        PaymentMethod m = method(a, id);
        if (m == null) {
            throw fail("CardDoesNotBelongToRiderError", "This card is not on your account.");
        }
        if (a.methods.size() == 1) {
            throw fail("CannotRemoveLastCreditCardError", "Add another payment method before removing this one.");
        }
        a.methods.remove(m);
        for (Persona p : a.personas) {
            if (p.defaultPaymentId != null && p.defaultPaymentId == m.id) {
                p.defaultPaymentId = a.methods.get(0).id;
            }
        }
        PaymentMethod def = defaultMethod(a);
        return o("default_credit_card_id", def.id, "default_payment_id", def.id, "message", "The payment method was removed.");
    }

    ObjectNode addCreditCard(JsonNode b) {
        Account a = auth(b);
        JsonNode pm = path(b, "payment_method_details");
        if (a.methods.size() >= MAX_CARDS) {
            throw fail("NumberOfCreditCardsExceededError", "You can keep up to " + MAX_CARDS + " payment methods.");
        }
        PaymentMethod m = paymentMethodFrom(pm, a.firstName, a.lastName);
        a.methods.add(m);
        Persona p = activePersona(a);
        if (p != null && (p.defaultPaymentId == null || Boolean.TRUE.equals(bool(pm, "is_default")))) {
            p.defaultPaymentId = m.id;
        }
        return o("credit_card", card(a, m), "payment_method_details", paymentMethod(a, m), "message", "Your payment method was added.");
    }

    ObjectNode editCreditCard(JsonNode b) {
        Account a = auth(b);
        PaymentMethod m = method(a, lng(b, "payment_method_id"));
        if (m == null) {
            throw fail("CardDoesNotBelongToRiderError", "This card is not on your account.");
        }
        JsonNode pm = path(b, "new_payment_method");
        boolean hasCardData = path(pm, "credit_card_details", "sensitive_data") != null || text(pm, "voucher_code") != null;
        if (hasCardData) {
            PaymentMethod n = paymentMethodFrom(pm, a.firstName, a.lastName);
            n.id = m.id;
            a.methods.set(a.methods.indexOf(m), n);
            m = n;
        } else {
            String zip = text(pm, "credit_card_details", "viewable_data", "billing_zip");
            if (zip != null && !zip.trim().isEmpty()) {
                m.zip = zip.trim();
            }
        }
        if (Boolean.TRUE.equals(bool(pm, "is_default"))) {
            Persona p = activePersona(a);
            if (p != null) {
                p.defaultPaymentId = m.id;
            }
        }
        return o("credit_card", card(a, m), "payment_method_details", paymentMethod(a, m), "message", "Your payment method was updated.");
    }

    ObjectNode setAutoRefill(JsonNode b) {
        Account a = auth(b);
        Boolean on = bool(b, "do_auto_refill");
        if (Boolean.TRUE.equals(on) && defaultMethod(a) == null) {
            throw fail("NoAlternativeCreditCardError", "Add a card to use auto-refill.");
        }
        a.autoRefill = Boolean.TRUE.equals(on);
        return o("rider_account", riderAccount(a), "message", a.autoRefill ? "Auto-refill is on." : "Auto-refill is off.");
    }

    ObjectNode setAutoRenewSubscription(JsonNode b) {
        Account a = auth(b);
        Boolean on = bool(b, "auto_renew");
        if (Boolean.TRUE.equals(on) && !subscribed(a)) {
            throw fail("MustHaveSubscriptionToAutoRenewError", "Buy a pass first to renew it automatically.");
        }
        a.autoRenew = Boolean.TRUE.equals(on);
        return o("rider_account", riderAccount(a), "message", a.autoRenew ? "Your pass will renew automatically." : "Auto-renew is off.");
    }

    ObjectNode getEnjoyTheRideScreenStrings(JsonNode b) {
        Account a = auth(b);
        Promo welcome = promos.get("WELCOME10");
        return o("buy_more_ride_credit_header", "Your credit: " + money(a.creditCents),
                "spread_the_love_header", "Give " + money(welcome.creditCents) + ", get " + money(welcome.creditCents),
                "spread_the_love_sub_header", "Share your code " + a.referralCode + " with friends");
    }

    ObjectNode getAvailablePaymentMethods(JsonNode b) {
        optAuth(b);
        List<ObjectNode> details = new ArrayList<>();
        for (int t : new int[]{0, 1, 3, 8}) {
            details.add(o("payment_method_type", String.valueOf(t), "payment_method_name", PAYMENT_TYPE_NAMES[t]));
        }
        return o("available_payment_methods", a("0", "1", "3", "8"), "available_payment_methods_details", a(details));
    }

    ObjectNode makePurchase(JsonNode b) {
        Account a = auth(b);
        Integer optionId = lng(b, "purchase_option_id") == null ? null : lng(b, "purchase_option_id").intValue();
        CreditOption c = creditOption(optionId);
        Plan p = plan(optionId);
        if (c == null && p == null) {
            throw fail("PaymentError", "This purchase option is not offered.");
        }
        String nonce = text(b, "nonce_details", "nonce");
        if (defaultMethod(a) == null && (nonce == null || nonce.isEmpty())) {
            throw fail("PaymentError", "Please add a payment method first.");
        }
        // No payment is attempted: while purchasesAccepted is false, its starting value, every
        // purchase is refused, and otherwise it succeeds with nothing taken from a card.
        if (!purchasesAccepted) {
            throw fail("PaymentError", "Your payment was declined. No money was taken.");
        }
        String header;
        if (c != null) {
            addCreditPurchase(a, c);
            header = money(c.grant) + " of ride credit added";
        } else {
            long start = Math.max(System.currentTimeMillis(), subscribed(a) ? a.planExpiresMs : 0);
            a.planId = p.id;
            a.planExpiresMs = start + p.days * 86_400_000L;
            if (b.has("auto_renew") && !b.get("auto_renew").isNull()) {
                a.autoRenew = b.get("auto_renew").asBoolean();
            }
            PaymentMethod m = defaultMethod(a);
            Event e = new Event();
            e.type = "SUBSCRIPTION_PURCHASE";
            e.ts = nowSec();
            e.amountCents = p.cents;
            e.directCents = p.cents;
            e.cardFour = m == null ? null : m.lastFour;
            e.pmType = m == null ? null : m.type;
            e.pmName = m == null ? null : m.name;
            e.description = p.title;
            e.balanceAfter = a.creditCents;
            a.events.add(e);
            header = p.title + " is active";
        }
        return o("account", riderAccount(a), "message", header,
                "message_new", o("header", "Thank you!", "title", header, "subtitle", "Your receipt is in your ride history."));
    }

    ObjectNode usePromoCode(JsonNode b) {
        Account a = auth(b);
        String code = text(b, "promo_code");
        if (code == null || code.trim().isEmpty()) {
            throw fail("InvalidPromoCode", "Please enter a promo code.");
        }
        applyPromo(a, code);
        Promo p = promos.get(code.trim().toUpperCase(Locale.ROOT));
        String msg = p.wav ? "Wheelchair accessible rides are now on for your account."
                : money(p.creditCents) + " of ride credit was added to your account.";
        return o("message", msg, "rider_account", riderAccount(a), "is_wav_code", p.wav,
                "wav_web_link", p.wav ? baseUrl + "/account/rider/legal/faq/get" : null);
    }

    ObjectNode updateProfile(JsonNode b) {
        Account a = auth(b);
        JsonNode up = path(b, "updated_rider_profile");
        String first = text(up, "name", "first_name");
        String last = text(up, "name", "last_name");
        String email = text(up, "contact", "email");
        // kept in E.164, as a sign-up phone is: the phone details carry it (the phone field holds it as typed)
        String phone = text(up, "contact", "phone_details", "e164Format");
        if (phone == null) {
            phone = text(up, "contact", "phone");
        }
        Boolean wav = bool(up, "is_wav_required");
        if ((first != null && first.trim().isEmpty()) || (last != null && last.trim().isEmpty())) {
            throw fail("NameInvalidError", "Please enter your first and last name.");
        }
        boolean emailChanged = email != null && !email.trim().equalsIgnoreCase(a.email);
        if (emailChanged) {
            requireEmail(email, "ContactDataInvalid");
            Account other = byEmail(email);
            if (other != null && other != a) {
                throw fail("AccountExistsError", "Another account uses this email address.");
            }
        }
        boolean phoneChanged = phone != null && !samePhone(phone, a.phone);
        if (phoneChanged) {
            phoneDigitsChecked(phone);
            Account other = byPhone(phone);
            if (other != null && other != a) {
                throw fail("AccountExistsError", "Another account uses this phone number.");
            }
            if (findByPhone(toMap(verifiedPhones), phone) == null) {
                throw fail("ContactDataInvalid", "Please verify your new phone number first.");
            }
        }
        if (wav != null && wav != a.wavRequired && activeRide(a) != null) {
            throw fail("CannotEditWavStatusError", "You can change this after your ride.");
        }
        if (first != null) {
            a.firstName = first.trim();
        }
        if (last != null) {
            a.lastName = last.trim();
        }
        if (emailChanged) {
            a.email = email.trim();
            a.emailVerified = false;
            for (Persona p : a.personas) {
                if (p.type == 0) {
                    p.email = a.email;
                }
            }
        }
        if (phoneChanged) {
            a.phone = phone;
            if (text(up, "contact", "phone_details", "country_iso_code") != null) {
                a.phoneIso = text(up, "contact", "phone_details", "country_iso_code");
            }
            if (text(up, "contact", "phone_details", "country_code") != null) {
                a.phoneCountryCode = text(up, "contact", "phone_details", "country_code");
            }
            a.phoneVerified = true;
        }
        if (wav != null) {
            a.wavRequired = wav;
        }
        Boolean marketing = bool(up, "contact", "subscribe_to_mailing_list");
        if (marketing != null) {
            a.marketing = marketing;
        }
        return o("updated_rider_profile", profile(a), "message", "Your profile was updated.",
                "announcement", emailChanged ? o("announcement_id", newId(), "title", "Verify your email",
                        "body", "We sent a link to " + a.email + ".", "buttons", a(o("label", "OK", "action", "dismiss"))) : null);
    }

    ObjectNode getRiderConfigurations(JsonNode b) {
        optAuth(b);
        String legal = baseUrl + "/account/rider/legal/";
        return o("links", o("privacy_policy_link", legal + "privacy/get", "terms_of_use_link", legal + "terms/get",
                "subscription_terms_of_use_link", legal + "subscription/get", "faq_link", legal + "faq/get"));
    }

    ObjectNode getShareConfigurations(JsonNode b) {
        Account a = auth(b);
        Promo welcome = promos.get("WELCOME10");
        String text = "Ride with me! Use my code " + a.referralCode + " and get " + money(welcome.creditCents) + " off your first ride.";
        Map<String, String> cfg = new LinkedHashMap<>();
        cfg.put("referral_code", a.referralCode);
        cfg.put("share_via_sms", text);
        cfg.put("share_via_email_subject", a.firstName + " sent you a free ride");
        cfg.put("share_via_email_body", text);
        cfg.put("share_on_facebook", text);
        cfg.put("share_on_facebook_with_promo_code", text);
        cfg.put("share_on_twitter", text);
        return o("config_strings", cfg, "share_message", "Give " + money(welcome.creditCents) + ", get " + money(welcome.creditCents));
    }

    ObjectNode resendEmailVerification(JsonNode b) {
        Account a = auth(b);
        ObjectNode state = emailState(a);
        if (!a.emailVerified) {
            state.put("resend_title", "We sent a new link to " + a.email);
        }
        return o("email_verification_state", state);
    }

    ObjectNode startVerification(JsonNode b) {
        optAuth(b);
        String phone = text(b, "phone");
        String cc = text(b, "country_code");
        if (digits(phone).length() < digits(cc).length()) { // the two values came the other way round
            String t = phone;
            phone = cc;
            cc = t;
        }
        String d = digits(phone);
        if (d.length() < 8 || d.length() > 15) {
            throw new Failure(400, "PhoneVerificationUserError", "This phone number is not valid.", o("illegal_phone", true));
        }
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(d, new String[]{code, String.valueOf(System.currentTimeMillis())});
        lastCode.put(d, code);
        boolean call = enumIndex(path(b, "way_of_communication"), "sms", "call") == 1;
        // No SMS or call goes out: the code and message are only stored, for lastVerificationCode
        // and lastSms to return.
        lastSms.put(d, "Your verification code is " + code);
        return o("success", true, "message", call ? "We are calling " + phone + " with your code." : "We sent a code by SMS to " + phone + ".");
    }

    ObjectNode checkVerification(JsonNode b) {
        Account a = optAuth(b);
        String phone = text(b, "phone");
        String cc = text(b, "country_code");
        if (digits(phone).length() < digits(cc).length()) {
            String t = phone;
            phone = cc;
            cc = t;
        }
        String d = digits(phone);
        String[] issued = findByPhone(codes, d);
        String given = text(b, "verification_code");
        if (issued == null || System.currentTimeMillis() - Long.parseLong(issued[1]) > CODE_TTL_MS) {
            throw new Failure(400, "PhoneVerificationUserError", "Please ask for a new code.", o("illegal_phone", false));
        }
        if (given == null || !issued[0].equals(given.trim())) {
            throw new Failure(400, "PhoneVerificationUserError", "The code is wrong. Please try again.", o("illegal_phone", false));
        }
        codes.values().remove(issued);
        verifiedPhones.add(d);
        if (a != null && samePhone(a.phone, phone)) {
            a.phoneVerified = true;
        }
        return o("success", true, "message", "Your phone number is verified.");
    }

    ObjectNode checkNewPhoneValid(JsonNode b) {
        Account a = auth(b);
        String phone = text(b, "phone");
        if (phone == null) {
            phone = text(b, "phone_details", "e164Format");
        }
        phoneDigitsChecked(phone);
        Account other = byPhone(phone);
        if (other != null && other != a) {
            throw fail("AccountExistsError", "Another account uses this phone number.");
        }
        boolean changed = !samePhone(phone, a.phone);
        return o("should_verify_phone_on_edit", changed && findByPhone(toMap(verifiedPhones), phone) == null,
                "message", changed ? "We'll send a code to " + phone + "." : null);
    }

    ObjectNode choosePersona(JsonNode b) {
        Account a = auth(b);
        Persona p = personaOf(a, lng(b, "persona_id"));
        a.activePersonaId = p.id;
        return o("personas", personaList(a));
    }

    private Persona personaOf(Account a, Long id) {
        for (Persona p : a.personas) {
            if (id != null && p.id == id) {
                return p;
            }
        }
        throw fail("InvalidPersona", "This profile is not on your account.");
    }

    private void checkPersonaEmail(Account a, String email, Persona self) {
        if (email == null || !EMAIL.matcher(email.trim()).matches()) {
            throw fail("InvalidPersonaEmail", "Please enter a valid work email address.");
        }
        for (Persona p : a.personas) {
            if (p != self && p.email != null && p.email.equalsIgnoreCase(email.trim())) {
                throw fail("InvalidPersonaEmail", "Another of your profiles uses this email address.");
            }
        }
    }

    ObjectNode addPersona(JsonNode b) {
        Account a = auth(b);
        JsonNode np = path(b, "new_persona");
        if (a.personas.size() >= MAX_PERSONAS) {
            throw fail("TooManyPersonas", "You can have up to " + MAX_PERSONAS + " profiles.");
        }
        int type = enumIndex(path(np, "persona_type"), PERSONA_TYPES);
        if (type <= 0) {
            type = 1;
        }
        String email = text(np, "email");
        checkPersonaEmail(a, email, null);
        Long pmId = lng(np, "default_payment_method_id");
        if (pmId != null && method(a, pmId) == null) {
            throw fail("CardDoesNotBelongToRiderError", "This card is not on your account.");
        }
        Persona p = new Persona();
        p.id = newId();
        p.type = type;
        p.email = email.trim();
        p.defaultPaymentId = pmId != null ? pmId : (defaultMethod(a) == null ? null : defaultMethod(a).id);
        a.personas.add(p);
        return o("personas", personaList(a), "new_persona_id", p.id,
                "announcement", o("announcement_id", p.id, "title", "Business profile added",
                        "body", "Receipts for rides on this profile go to " + p.email + ". Switch to it now?",
                        "buttons", a(o("label", "Not now", "action", "dismiss"))));
    }

    ObjectNode updatePersona(JsonNode b) {
        Account a = auth(b);
        JsonNode up = path(b, "updated_persona");
        Persona p = personaOf(a, lng(up, "id"));
        String email = text(up, "email");
        if (email != null && p.type != 0) {
            checkPersonaEmail(a, email, p);
            p.email = email.trim();
        }
        Long pmId = lng(up, "default_payment_method_id");
        if (pmId != null) {
            if (method(a, pmId) == null) {
                throw fail("CardDoesNotBelongToRiderError", "This card is not on your account.");
            }
            p.defaultPaymentId = pmId;
        }
        if (bool(up, "autorenew") != null) {
            p.autorenew = bool(up, "autorenew");
        }
        if (bool(up, "autorefill") != null) {
            p.autorefill = bool(up, "autorefill");
        }
        return o("personas", personaList(a), "message", "Your profile was updated.");
    }

    ObjectNode deletePersona(JsonNode b) {
        Account a = auth(b);
        Persona p = personaOf(a, lng(b, "persona_id"));
        if (p.type == 0) {
            throw fail("InvalidPersona", "Your personal profile can't be removed.");
        }
        a.personas.remove(p);
        if (a.activePersonaId == p.id) {
            a.activePersonaId = a.personas.get(0).id;
        }
        return o("personas", personaList(a));
    }

    ObjectNode validateEmailForPersona(JsonNode b) {
        Account a = auth(b);
        checkPersonaEmail(a, text(b, "email"), null);
        return o();
    }

    ObjectNode getConfiguration(JsonNode b) {
        optAuth(b);
        Map<String, String> known = new HashMap<>();
        known.put("contact_us_email_address", SUPPORT_EMAIL);
        known.put("support_phone_number", SUPPORT_PHONE);
        known.put("faq_url", baseUrl + "/account/rider/legal/faq/get");
        Map<String, String> out = new LinkedHashMap<>();
        JsonNode keys = path(b, "keys");
        if (keys != null) {
            for (JsonNode k : keys) {
                if (known.containsKey(k.asText())) {
                    out.put(k.asText(), known.get(k.asText()));
                }
            }
        }
        return o("config_strings", out);
    }

    ObjectNode getPopup(JsonNode b) {
        optAuth(b);
        if (!isPeak((long) nowSec())) {
            return o();
        }
        return o("show_method", "post_book", "popup_header", "Peak hours",
                "popup_message", "Fares are 20% higher at busy times. Do you want to go on?");
    }

    // ============================================================ support

    ObjectNode getSupportActionsList(JsonNode b) {
        Account acc = auth(b);
        Long rideId = lng(b, "ride_id");
        if (rideId == null && latestRideOf(acc) != null) {
            rideId = latestRideOf(acc).id; // the app asks without a ride: the rider's latest ride
        }
        List<ObjectNode> items = new ArrayList<>();
        String faq = baseUrl + "/account/rider/legal/faq/get";
        if (rideId != null) {
            items.add(actionItem("lost_item", "I lost an item", "sc_spyglass", "action_view", "Lost item", "sc_action_lost_item", faq));
            items.add(actionItem("cancel_fee", "Dispute a cancellation or no-show fee", "sc_cancel", "action_view", "Fee", "sc_action_cancel_no_show", faq));
            items.add(actionItem("accident", "I was in an accident", "sc_explosion", "action_view", "Accident", "sc_action_accident", faq));
        }
        items.add(actionItem("faq", "Questions and answers", "sc_question_mark", "help_center", "Help", "sc_action_faq", faq));
        items.add(actionItem("email", "Write to us", "sc_email", "native_email", "Email", "sc_action_faq", faq));
        return o("actions_list", a(items));
    }

    private static ObjectNode actionItem(String id, String title, String icon, String type, String viewTitle, String image, String faq) {
        return o("action_id", id, "list_item_title", title, "icon_id", icon,
                "action", o("action_list_type", type, "action_view_title", viewTitle,
                        "action_parameters", o("support_email", SUPPORT_EMAIL, "category_id", (long) Math.abs(id.hashCode() % 1000),
                                "help_center_url", faq, "url", faq, "action_view_title", viewTitle, "bottom_image_id", image)));
    }

    private Ride latestRideOf(Account a) {
        Ride last = null;
        for (Ride r : rides.values()) {
            if (r.accountId == a.id) {
                last = r;
            }
        }
        return last;
    }

    /** The ride a support request is about: the one named, else (the app names none) the rider's latest. */
    private Ride supportRide(Account a, Long rideId) {
        Ride latest = latestRideOf(a);
        return riderRide(a, rideId != null ? rideId : latest == null ? null : latest.id);
    }

    private Ride riderRide(Account a, Long rideId) {
        Ride r = rideId == null ? null : rides.get(rideId);
        if (r == null || r.accountId != a.id) {
            throw fail("NoSuchRide", "We couldn't find this ride.");
        }
        return r;
    }

    /**
     * The route of the rider's ride that the heartbeat names ("ride-ID"): straight lines from the van (or the pick-up
     * while searching) to the pick-up and on to the drop-off, the pick-up and drop-off as the route's two stops.
     */
    ObjectNode getRoute(JsonNode b) {
        Account a = auth(b);
        String ident = text(b, "route_identifier");
        Ride r = null;
        if (ident != null && ident.startsWith("ride-")) {
            try {
                r = riderRide(a, Long.valueOf(ident.substring(5)));
            } catch (NumberFormatException e) {
                r = null;
            }
        }
        if (r == null) {
            throw fail("CouldNotGetRiderCurrentRideRouteError", "We couldn't find the route of this ride.");
        }
        progress(r);
        double[] from = r.vanStart == null ? r.p.origin : vanPosition(r);
        List<ObjectNode> route = new ArrayList<>();
        boolean toPickup = r.stage.ordinal() < Stage.IN_RIDE.ordinal();
        if (toPickup) {
            for (double[] pt : Geo.straightLine(from[0], from[1], r.p.origin[0], r.p.origin[1], 200)) {
                route.add(o("latlng", geoPoint(pt[0], pt[1]), "stop_point_id", 0));
            }
            route.get(route.size() - 1).put("stop_point_id", 1);
        }
        double[] start = toPickup ? r.p.origin : from;
        List<double[]> ride = Geo.straightLine(start[0], start[1], r.p.dest[0], r.p.dest[1], 200);
        for (int i = toPickup ? 1 : 0; i < ride.size(); i++) {
            route.add(o("latlng", geoPoint(ride.get(i)[0], ride.get(i)[1]), "stop_point_id", i == ride.size() - 1 ? 2 : 0));
        }
        List<ObjectNode> stops = new ArrayList<>();
        ObjectNode task = o("task_id", r.id, "n_passengers", r.p.passengers);
        if (toPickup) {
            stops.add(o("stop_point_id", 1, "stop_location", o("latlng", geoPoint(r.p.origin[0], r.p.origin[1])),
                    "pickups", a(task), "dropoffs", a()));
        }
        stops.add(o("stop_point_id", 2, "stop_location", o("latlng", geoPoint(r.p.dest[0], r.p.dest[1])),
                "pickups", a(), "dropoffs", a(task)));
        return o("route", a(route), "stops", a(stops), "meters_before_stop_notify", 200);
    }

    ObjectNode getSupportActionDetails(JsonNode b) {
        Account a = auth(b);
        String action = text(b, "action_id");
        Ride r = supportRide(a, lng(b, "ride_id"));
        progress(r);
        String when = r.pickupTs != null ? r.pickupTs.toString() : String.valueOf(r.bookedMs / 1000.0);
        ObjectNode summary = o("ride_id", r.id, "origin_address", r.p.originText, "destination_address", r.p.destText,
                "origin", firstPart(r.p.originText), "destination", firstPart(r.p.destText),
                "amount_charged_str", money((r.stage == Stage.CANCELLED ? r.feeCents : r.p.costCents) + r.tipCents),
                "ride_occurrence_descriptor", o("text", "Ride on", "timestamp", Double.valueOf(when)));
        String header;
        String sub;
        String button;
        ObjectNode exec;
        if ("accident".equals(action)) {
            header = "Are you safe?";
            sub = "Call us and we'll help right away.";
            button = "Call support";
            exec = o("action_view_type", "native_call", "action_parameters", o("driver_phone_number", SUPPORT_PHONE, "support_email", SUPPORT_EMAIL));
        } else if ("cancel_fee".equals(action)) {
            header = "Cancellation and no-show fees";
            sub = r.feeCents > 0 && !r.feeRefunded ? "You were charged " + money(r.feeCents) + " for this ride." : "There is no fee on this ride.";
            button = "Ask for a refund";
            exec = o("action_view_type", "server_action", "action_parameters", o("support_email", SUPPORT_EMAIL));
        } else if ("lost_item".equals(action)) {
            header = "Lost an item?";
            sub = "We'll tell your driver" + (r.driverFirst != null ? " " + r.driverFirst : "") + " and get back to you.";
            button = "Report lost item";
            exec = o("action_view_type", "server_action", "action_parameters", o("support_email", SUPPORT_EMAIL,
                    "driver_phone_number", r.driverPhone));
        } else {
            throw fail("TException", "This action is not offered for this ride.");
        }
        return o("header", header, "sub_header", sub, "action_button_title", button, "ride_summary", summary, "execute_action", exec);
    }

    ObjectNode executeSupportAction(JsonNode b) {
        Account a = auth(b);
        String action = text(b, "action_id");
        Ride r = supportRide(a, lng(b, "ride_id"));
        if ("cancel_fee".equals(action)) {
            if (r.feeCents > 0 && !r.feeRefunded) {
                r.feeRefunded = true;
                a.creditCents += r.feeCents;
                Event e = new Event();
                e.type = "REFUND";
                e.ts = nowSec();
                e.amountCents = r.feeCents;
                e.creditCents = r.feeCents;
                e.rideId = r.id;
                e.description = "Cancellation fee refund";
                e.balanceAfter = a.creditCents;
                a.events.add(e);
                return dialog("Refund approved", money(r.feeCents) + " was returned to your ride credit.", "sc_action_response_checkmark_approved");
            }
            return dialog("No refund", "There is no fee on this ride to refund.", "sc_action_response_checkmark_rejected");
        }
        if ("lost_item".equals(action)) {
            r.supportReports.add("lost_item@" + System.currentTimeMillis());
            return dialog("Report sent", "We told your driver and will email you at " + a.email + ".", "sc_action_response_checkmark");
        }
        throw fail("TException", "This action can't be run.");
    }

    private static ObjectNode dialog(String title, String body, String icon) {
        return o("title", title, "body", body, "text", body, "confirmation_text", "OK", "icon_id", icon,
                "buttons", a(o("text", "OK")));
    }

    // ============================================================ rider (ops) service

    ObjectNode getCity(JsonNode b) {
        optAuth(b);
        double[] min = Geo.boundsMin();
        double[] max = Geo.boundsMax();
        return o("city_info", o("city_id", Geo.CITY_ID, "city_name", Geo.CITY_NAME,
                "city_center", geoPoint(Geo.CENTER_LAT, Geo.CENTER_LNG),
                "city_min_pt", geoPoint(min[0], min[1]), "city_max_pt", geoPoint(max[0], max[1])));
    }

    ObjectNode getServiceArea(JsonNode b) {
        optAuth(b);
        List<ObjectNode> pts = new ArrayList<>();
        for (double[] p : Geo.POLYGON) {
            pts.add(geoPoint(p[0], p[1]));
        }
        boolean manual = Boolean.TRUE.equals(bool(b, "support_manual_selection"));
        ObjectNode area = o("id", Geo.POLYGON_ID, "label", Geo.CITY_NAME, "city_id", (int) Geo.CITY_ID,
                "bounding_latlngs", a(pts), "ride_supplier", "VIA", "is_airport", false,
                "manual_whitelist_selection", manual, "show_walking_map", true);
        Map<String, Object> perms = new LinkedHashMap<>();
        perms.put(String.valueOf(Geo.POLYGON_ID), o("allowed_dest_polygon_ids", a(Geo.POLYGON_ID)));
        return o("polygons", a(area), "merged_polygons", a(area), "polygons_list", a(area),
                "polygon_global_settings", o("polygon_settings", Json.MAPPER.valueToTree(perms),
                        "destination_blocked_error", "We don't go there yet."));
    }

    ObjectNode getManualSelectionWhitelists(JsonNode b) {
        optAuth(b);
        List<ObjectNode> pins = new ArrayList<>();
        for (Geo.Place p : Geo.PLACES) {
            if (p.busStation && Geo.inServiceArea(p.lat, p.lng)) {
                pins.add(o("label", p.name, "latlng", geoPoint(p.lat, p.lng), "details", p.address()));
            }
        }
        return o("locations", a(pins), "is_service_active", true);
    }

    ObjectNode getPoiList(JsonNode b) {
        optAuth(b);
        boolean busWanted = true;
        JsonNode types = path(b, "types");
        if (types != null && types.size() > 0) {
            busWanted = false;
            for (JsonNode t : types) {
                if (enumIndex(t, "BUS_STATION") == 0) {
                    busWanted = true;
                }
            }
        }
        List<ObjectNode> pois = new ArrayList<>();
        if (busWanted) {
            for (Geo.Place p : Geo.PLACES) {
                if (p.busStation && Geo.inServiceArea(p.lat, p.lng)) {
                    pois.add(o("id", p.id, "description", p.name, "type", 0, "location", geoPoint(p.lat, p.lng)));
                }
            }
        }
        return o("points_of_interest", a(pois));
    }

    ObjectNode featureToggle(JsonNode b) {
        optAuth(b);
        Map<String, Boolean> pm = new LinkedHashMap<>();
        pm.put("0", true);
        pm.put("1", true);
        pm.put("3", false);
        return o("skip_set_pickup", false, "max_allowed_passengers_count", MAX_PASSENGERS, "show_notification_center", true,
                "max_number_of_credit_cards_per_rider", MAX_CARDS, "payment_methods_auto_renew", pm,
                "payment_methods_auto_refill", pm, "allow_prescheduling_rides", true,
                "show_map_points_of_interest_in_ride", true,
                "trip_feature_toggles", o("show_internal_poi_overlay_on_rider_map", true),
                "live_support_fts", o("show_additional_actions_in_live_support", true,
                        "show_shortcut_to_live_support_in_ride_screen", true,
                        "show_shortcut_to_live_support_in_wait_for_ride_screen", true),
                "show_driver_info_in_wait_for_ride", true);
    }

    private List<Long> timeslots() {
        long now = (long) nowSec();
        long first = ((now + 1800) / TIMESLOT_SEC + 1) * TIMESLOT_SEC;
        List<Long> out = new ArrayList<>();
        for (long t = first; t < now + 7 * 86400; t += TIMESLOT_SEC) {
            int h = Instant.ofEpochSecond(t).atZone(ZONE).getHour();
            if (h >= 6 && h < 23) {
                out.add(t);
            }
        }
        return out;
    }

    ObjectNode getPrescheduledTimeslots(JsonNode b) {
        auth(b);
        return o("timeslot_opening_ts", a(timeslots()), "timeslot_duration_sec", TIMESLOT_SEC,
                "prescheduled_recurring_series_types", a(
                        o("type", "OT", "title", "Just once", "subtitle", "One ride"),
                        o("type", "D", "title", "Every day", "subtitle", "Same time each day"),
                        o("type", "W", "title", "Every week", "subtitle", "Same day and time each week")));
    }

    private void checkTrip(double[] origin, double[] dest, int passengers) {
        if (origin == null || !Geo.inServiceArea(origin[0], origin[1])) {
            throw fail("OriginInvalid", "The pick-up is outside our service area.");
        }
        if (dest == null || !Geo.inServiceArea(dest[0], dest[1])) {
            throw fail("DestinationInvalid", "The drop-off is outside our service area.");
        }
        if (Geo.distanceMeters(origin[0], origin[1], dest[0], dest[1]) < 200) {
            throw fail("OriginNearDestination", "The pick-up and drop-off are too close to each other.");
        }
        if (passengers < 1 || passengers > MAX_PASSENGERS) {
            throw new Failure(400, "RideRequestRefused", "A ride takes 1 to " + MAX_PASSENGERS + " passengers.", o());
        }
    }

    private void checkTimeslot(long opening) {
        if (!timeslots().contains(opening)) {
            throw fail("PrescheduledRideTimeslotError", "This time can't be booked. Please pick another.");
        }
    }

    private Proposal newProposal(Account a, double[] origin, double[] dest, String originText, String destText,
                                 int passengers, int supplier, Long opening) {
        Proposal p = new Proposal();
        p.id = newId();
        p.accountId = a.id;
        p.origin = origin;
        p.dest = dest;
        p.originText = originText != null && !originText.isEmpty() ? originText : describe(origin);
        p.destText = destText != null && !destText.isEmpty() ? destText : describe(dest);
        p.passengers = passengers;
        p.supplier = supplier;
        double km = Geo.distanceMeters(origin[0], origin[1], dest[0], dest[1]) / 1000.0;
        long when = opening != null ? opening : (long) nowSec();
        p.peak = isPeak(when);
        double fare = 300 + 90 * km;
        if (supplier == SUPPLIER_PRIVATE) {
            fare *= 1.8;
        }
        if (p.peak) {
            fare *= 1.2;
        }
        long first = Math.round(fare / 10.0) * 10;
        long extra = Math.round(fare * 0.5 / 10.0) * 10 * (passengers - 1);
        if (supplier == SUPPLIER_VIA && subscribed(a)) {
            first = 0;
        }
        p.baseCents = first;
        p.extraCents = extra;
        p.costCents = first + extra;
        double roadKm = km * 1.3;
        p.pickupSec = supplier == SUPPLIER_PRIVATE ? 360 : 240;
        p.rideSec = supplier == SUPPLIER_PRIVATE ? Math.round(roadKm / 30 * 3600) : Math.round(roadKm / 25 * 3600) + 120;
        p.issueTs = nowSec();
        p.expiryTs = p.issueTs + PROPOSAL_TTL_SEC;
        if (opening != null) {
            p.openingTs = opening;
            p.closingTs = opening + TIMESLOT_SEC;
        }
        proposals.put(p.id, p);
        return p;
    }

    ObjectNode getProposals(JsonNode b) {
        Account a = auth(b);
        JsonNode rr = path(b, "ride_request");
        double[] origin = Json.latLng(path(rr, "origin", "latlng"));
        double[] dest = Json.latLng(path(rr, "destination", "latlng"));
        Long n = lng(rr, "n_passengers");
        int passengers = n == null ? 1 : n.intValue();
        checkTrip(origin, dest, passengers);
        Long opening = lng(rr, "opening_timeslot_ts");
        if (opening != null && opening > 0) {
            checkTimeslot(opening);
        } else {
            opening = null;
        }
        String originText = placeText(path(rr, "origin"));
        String destText = placeText(path(rr, "destination"));
        Persona persona = activePersona(a);
        String expense = persona == null || persona.type == 0 ? "NONE" : persona.type == 2 ? "MANDATORY" : "OPTIONAL";
        List<ObjectNode> list = new ArrayList<>();
        List<ObjectNode> plain = new ArrayList<>();
        Proposal firstP = null;
        for (int supplier : new int[]{SUPPLIER_VIA, SUPPLIER_PRIVATE}) {
            Proposal p = newProposal(a, origin, dest, originText, destText, passengers, supplier, opening);
            if (firstP == null) {
                firstP = p;
            }
            ObjectNode pj = proposalJson(p);
            plain.add(pj);
            list.add(o("proposal_type", opening != null ? "PENDING" : "IMMEDIATE", "proposal", pj,
                    "ride_supplier", RIDE_SUPPLIERS[supplier], "currency", CURRENCY,
                    "category_label", supplier == SUPPLIER_PRIVATE ? "Private" : "Shared",
                    "ride_category_label", supplier == SUPPLIER_PRIVATE ? "Private ride" : "Shared ride",
                    "is_2nd_proposal", supplier != SUPPLIER_VIA,
                    "proposal_info_text", o("header", supplier == SUPPLIER_PRIVATE ? "Just you" : "Shared with others going your way",
                            "body", "Pick-up in " + etaText(p.pickupSec)),
                    "dropoff_eta_info", o("dropoff_eta_texts", a(o("name", "dropoff", "text", "Arrive by " + clock((long) (p.issueTs + p.pickupSec + p.rideSec)))),
                            "is_do_eta_predicted_by_algo", true)));
        }
        return o("proposal_type", opening != null ? "PENDING" : "IMMEDIATE", "proposal", plain.get(0),
                "proposals", a(list), "proposal_list", a(plain), "ride_supplier", "VIA",
                "pricing_breakdown", fareBreakdown(firstP), "currency_code", CURRENCY, "zoom_time_in_seconds", 3,
                "pricing_message", firstP.peak ? "Peak hours: fares are 20% higher" : null,
                "expense_code_type", expense,
                "expense_code_details", "NONE".equals(expense) ? null : o("title", "Expense code", "code_hint", "Code",
                        "note_hint", "Note", "button_text", "Book"));
    }

    /** The gazetteer's name for a point near one of its places, else the coordinates. */
    private static String describe(double[] ll) {
        Geo.Place near = Geo.nearest(ll[0], ll[1], 300);
        return near != null ? near.description() : String.format(Locale.US, "%.5f, %.5f", ll[0], ll[1]);
    }

    private static String placeText(JsonNode psr) {
        String t = text(psr, "geocoded_addr");
        if (t == null || t.isEmpty()) {
            t = text(psr, "search_term");
        }
        return t;
    }

    private Proposal ownProposal(Account a, Long id) {
        Proposal p = id == null ? null : proposals.get(id);
        if (p == null || p.accountId != a.id || p.cancelled) {
            throw fail("NoSuchProposal", "This offer is no longer available. Please ask again.");
        }
        return p;
    }

    private Ride activeRide(Account a) {
        for (Ride r : rides.values()) {
            if (r.accountId == a.id) {
                progress(r);
                if (r.stage.ordinal() < Stage.FINISHED.ordinal()) {
                    return r;
                }
            }
        }
        return null;
    }

    ObjectNode acceptProposal(JsonNode b) {
        Account a = auth(b);
        Proposal p = ownProposal(a, lng(b, "proposal_id"));
        if (p.accepted) {
            throw fail("ProposalAcceptanceRefused", "This offer was already booked.");
        }
        if (nowSec() > p.expiryTs) {
            throw fail("StaleProposal", "This offer has expired. Please ask again.");
        }
        String nonce = text(b, "nonce_details", "nonce");
        if (p.costCents > a.creditCents && defaultMethod(a) == null && (nonce == null || nonce.isEmpty())) {
            throw fail("PaymentError", "Please add a payment method to book.");
        }
        Persona persona = activePersona(a);
        String code = text(b, "expense_code");
        if (persona != null && persona.type == 2 && (code == null || code.trim().isEmpty())) {
            throw fail("RideRequestRefused", "Your company needs an expense code for this ride.");
        }
        if (p.openingTs != null) {
            for (Series s : series.values()) {
                for (PreRide pr : s.rides) {
                    if (s.accountId == a.id && !pr.cancelled && pr.opening == p.openingTs) {
                        throw fail("PrescheduledRideOverbookingError", "You already have a ride booked at this time.");
                    }
                }
            }
            p.accepted = true;
            Series s = newSeries(a, p.origin, p.dest, p.originText, p.destText, p.passengers, "OT", p.costCents);
            PreRide pr = addPreRide(s, p.openingTs);
            return o("ride_details", o("ride_id", pr.id, "ride_info", proposalRideInfo(p)),
                    "ride_supplier", RIDE_SUPPLIERS[p.supplier], "header", "Ride booked",
                    "accept_proposal_message", "Your ride on " + clock(pr.opening) + " is booked.");
        }
        if (activeRide(a) != null) {
            throw fail("DoubleBookingError", "You already have a ride. Cancel it to book another.");
        }
        p.accepted = true;
        Ride r = newRide(a, p);
        r.expenseCode = code;
        r.expenseNote = text(b, "expense_note");
        return o("ride_details", rideDetails(r), "ride_supplier", RIDE_SUPPLIERS[p.supplier],
                "header", "Ride booked", "accept_proposal_message", "We're finding your driver.");
    }

    private Ride newRide(Account a, Proposal p) {
        Ride r = new Ride();
        r.id = newId();
        r.accountId = a.id;
        r.p = p;
        long now = System.currentTimeMillis();
        r.bookedMs = now;
        r.stageSinceMs = now;
        rides.put(r.id, r);
        return r;
    }

    ObjectNode cancelRideProposal(JsonNode b) {
        Account a = auth(b);
        Long id = lng(b, "proposal_id");
        Proposal p = id == null ? null : proposals.get(id);
        if (p == null || p.accountId != a.id) {
            throw fail("NoSuchProposal", "This offer is no longer available.");
        }
        p.cancelled = true;
        for (Ride r : rides.values()) {
            if (r.p == p) {
                progress(r);
                if (r.stage == Stage.SEARCHING) {
                    r.stage = Stage.CANCELLED;
                    r.cancelledMs = System.currentTimeMillis();
                }
            }
        }
        return o("message", "Your request was cancelled.");
    }

    ObjectNode getPriceBreakdown(JsonNode b) {
        Account a = auth(b);
        Proposal p = ownProposal(a, lng(b, "proposal_id"));
        return o("pricing_breakdown", fareBreakdown(p));
    }

    ObjectNode getNoncePaymentToken(JsonNode b) {
        optAuth(b);
        // The token is a fixed prefix plus random hex, not a client token that the payment
        // gateway's client SDK could start with.
        return o("client_token", "standin-client-token-" + token());
    }

    ObjectNode getCancellationDetails(JsonNode b) {
        Account a = auth(b);
        Ride r = rideToCancel(a, lng(b, "ride_id"));
        long fee = cancellationFee(r);
        return o("cancellation", o("ride_id", r.id, "cancellation_fee", money(fee),
                "fee_explanation", fee > 0 ? "Your driver is already on the way, so a fee of " + money(fee) + " applies."
                        : "You can cancel for free now."));
    }

    private Ride rideToCancel(Account a, Long rideId) {
        Ride r = rideId == null ? activeRide(a) : rides.get(rideId);
        if (r == null || r.accountId != a.id) {
            throw fail("NoSuchRide", "There is no ride to cancel.");
        }
        progress(r);
        if (cancellationFee(r) < 0) {
            throw fail("RideStatusError", r.stage == Stage.CANCELLED ? "This ride is already cancelled." : "A ride that has started can't be cancelled.");
        }
        return r;
    }

    ObjectNode cancelRide(JsonNode b) {
        Account a = auth(b);
        Ride r = rideToCancel(a, lng(b, "ride_id"));
        long fee = cancellationFee(r);
        r.stage = Stage.CANCELLED;
        r.cancelledMs = System.currentTimeMillis();
        r.stageSinceMs = r.cancelledMs;
        r.feeCents = fee;
        if (fee > 0) {
            charge(a, "RIDE_CANCEL", fee, r.id, "Cancellation fee");
        }
        return o("cancellation", o("ride_id", r.id, "cancellation_fee", money(fee),
                "fee_explanation", fee > 0 ? "A cancellation fee of " + money(fee) + " was charged." : "No fee was charged."),
                "feedback_details", o("title", "Why did you cancel?", "options", a(
                        o("text", "The driver was too far"), o("text", "My plans changed"),
                        o("text", "I booked by mistake"), o("text", "Something else"))));
    }

    ObjectNode getRideHistoryDetails(JsonNode b) {
        Account a = auth(b);
        Ride r = riderRide(a, lng(b, "ride_id"));
        progress(r);
        return o("ride_details", historyRide(r));
    }

    ObjectNode addRideFeedback(JsonNode b) {
        Account a = auth(b);
        JsonNode f = path(b, "feedback");
        Ride r = riderRide(a, lng(f, "ride_id"));
        r.feedbackGiven = true;
        Long rr = lng(f, "ride_rating");
        Long dr = lng(f, "driver_rating");
        r.rideRating = rr == null ? null : rr.intValue();
        r.driverRating = dr == null ? null : dr.intValue();
        r.comments = text(f, "comments");
        boolean low = r.rideRating != null && r.rideRating <= 3;
        return o("feedback_response_text", low ? "Sorry to hear that. Tell us what went wrong?" : "Thanks for your rating!",
                "feedback_details", low ? o("title", "What went wrong?", "options", a(
                        o("text", "Long wait"), o("text", "Long route"), o("text", "Driver"), o("text", "Vehicle"), o("text", "Other"))) : null);
    }

    ObjectNode getRideFeedbackDetails(JsonNode b) {
        Account a = auth(b);
        Ride r = riderRide(a, lng(b, "ride_id"));
        r.explanation = text(b, "explanation");
        return o("feedback_response_text", "Thanks for telling us. We'll look into it.");
    }

    private Ride rideWithDriver(Account a) {
        Ride r = activeRide(a);
        if (r == null || r.driverFirst == null) {
            throw fail("NoSuchRide", "You can call your driver once one is on the way.");
        }
        return r;
    }

    ObjectNode driverCall(JsonNode b) {
        Account a = auth(b);
        Ride r = rideWithDriver(a);
        return o("call_req_status", o("announcement_id", r.id, "title", "Calling " + r.driverFirst,
                "body", "We are connecting you with your driver.", "buttons", a(o("label", "OK", "action", "dismiss"))));
    }

    ObjectNode getMaskedPhone(JsonNode b) {
        Account a = auth(b);
        Ride r = rideWithDriver(a);
        return o("masked_phone", "+656000" + String.format("%04d", r.id % 10000));
    }

    ObjectNode getPersonalMeterInfo(JsonNode b) {
        Account a = auth(b);
        Ride r = activeRide(a);
        String body = r == null ? "You have no ride right now." : "Your fare for this ride is " + money(r.p.costCents) + ".";
        return o("personal_meter_info", o("announcement_id", r == null ? 0L : r.id, "title", "Your fare", "body", body,
                "buttons", a(o("label", "OK", "action", "dismiss"))));
    }

    ObjectNode getPaymentHistory(JsonNode b) {
        Account a = auth(b);
        Double start = dbl(b, "start_ts");
        Long count = lng(b, "number_of_events");
        boolean subs = !Boolean.FALSE.equals(bool(b, "support_subscription_events"));
        List<Event> list = new ArrayList<>(a.events);
        Collections.reverse(list);
        List<ObjectNode> out = new ArrayList<>();
        double last = 0;
        for (Event e : list) {
            if (start != null && start > 0 && e.ts >= start) {
                continue;
            }
            if (!subs && e.type.startsWith("SUBSCRIPTION")) {
                continue;
            }
            if (count != null && count > 0 && out.size() >= count) {
                break;
            }
            out.add(eventJson(a, e));
            last = e.ts;
        }
        return o("payment_events", a(out), "last_event_ts", last);
    }

    private Ride lastFinished(Account a) {
        Ride last = null;
        for (Ride r : rides.values()) {
            if (r.accountId == a.id) {
                progress(r);
                if (r.stage == Stage.FINISHED || r.stage == Stage.DONE) {
                    last = r;
                }
            }
        }
        return last;
    }

    private static final long[] TIPS = {100, 200, 300};

    private ObjectNode tipping(JsonNode b, boolean postRide) {
        Account a = auth(b);
        Ride r = activeRide(a);
        if (r == null || r.stage != Stage.IN_RIDE) {
            r = lastFinished(a);
        }
        if (r == null) {
            throw fail("NoSuchRide", "There is no ride to tip.");
        }
        Long idx = lng(b, "chosen_index");
        Long custom = lng(b, "custom_cents_amount");
        Integer chosen = null;
        long tip = -1;
        if (custom != null && custom > 0) {
            tip = custom;
        } else if (idx != null && idx >= 0 && idx < TIPS.length) {
            tip = TIPS[idx.intValue()];
            chosen = idx.intValue();
        }
        if (tip > 0 && r.tipCents == 0) {
            r.tipCents = tip;
            Event e = charge(a, "MANUAL_PAYMENT", tip, r.id, "Tip for " + (r.driverFirst == null ? "your driver" : r.driverFirst));
            e.postRide = postRide;
        }
        List<String> labels = new ArrayList<>();
        List<ObjectNode> objects = new ArrayList<>();
        for (long t : TIPS) {
            labels.add(money(t));
            objects.add(o("flat_tip_amount_cents", (int) t, "title", money(t)));
        }
        return o("tipping_options", a(labels), "tipping_objects", a(objects), "chosen_index", chosen,
                "pre_selected", chosen != null, "title", "Add a tip for " + (r.driverFirst == null ? "your driver" : r.driverFirst),
                "text", r.tipCents > 0 ? "Thanks! " + money(r.tipCents) + " goes to your driver." : "All of your tip goes to your driver.",
                "currency", CURRENCY,
                "manual_tipping_object", o("title", "Other amount", "subtitle", "Enter an amount", "back_button_title", "Back",
                        "custom_cents_amount", r.tipCents > 0 ? (int) r.tipCents : null));
    }

    /** What the rating screen after a ride shows: the questions for each star count and the ride's tip options. */
    ObjectNode getPostRideData(JsonNode b) {
        Account a = auth(b);
        Ride r = riderRide(a, lng(b, "ride_id"));
        progress(r);
        String driver = r.driverFirst == null ? "your driver" : r.driverFirst;
        String[][] labels = {{"Long wait", "Long route", "Driver", "Vehicle", "Other"}, {"Long wait", "Long route", "Driver", "Vehicle", "Other"},
                {"Wait", "Route", "Driver", "Vehicle"}, {"Friendly driver", "Clean vehicle", "Quick ride"}, {"Friendly driver", "Clean vehicle", "Quick ride"}};
        List<ObjectNode> stars = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            List<ObjectNode> options = new ArrayList<>();
            for (int j = 0; j < labels[i].length; j++) {
                options.add(o("id", j + 1, "text", labels[i][j]));
            }
            stars.add(o("title", i < 3 ? "What went wrong?" : "What went well?", "labels", a(options),
                    "free_text_title", "Anything else?", "free_text_prompt", "Tell us more", "free_text_placeholder", "Your comments"));
        }
        ObjectNode feedback = o("ride_supplier", RIDE_SUPPLIERS[r.p.supplier],
                "feedback_info", o("title", "How was your ride with " + driver + "?", "subtitle", r.p.originText + " to " + r.p.destText,
                        "body", "Your rating helps us improve.", "buttons", a(o("label", "Submit"))),
                "stars_details", a(stars));
        return o("feedback_params", feedback, "tipping_params", r.stage == Stage.CANCELLED ? null : tipping(b, true));
    }

    ObjectNode getTipping(JsonNode b) {
        return tipping(b, false);
    }

    ObjectNode getPostRideTipping(JsonNode b) {
        return tipping(b, true);
    }

    /** Starts the prescheduled rides whose time has come. */
    private void startDuePreRides(Account a) {
        long now = (long) nowSec();
        for (Series s : series.values()) {
            if (s.accountId != a.id) {
                continue;
            }
            for (PreRide pr : s.rides) {
                if (!pr.cancelled && !pr.started && pr.opening <= now && now < pr.closing && activeRide(a) == null) {
                    pr.started = true;
                    Proposal p = newProposal(a, s.origin, s.dest, s.originText, s.destText, s.passengers, SUPPLIER_VIA, null);
                    p.costCents = s.costCents;
                    p.accepted = true;
                    newRide(a, p);
                }
            }
        }
    }

    ObjectNode heartBeat(JsonNode b) {
        Account a = auth(b);
        JsonNode fixes = path(b, "location_data");
        if (fixes != null && fixes.size() > 0) {
            double[] ll = Json.latLng(path(fixes.get(fixes.size() - 1), "latlng"));
            if (ll != null) {
                a.lastLocation = ll;
            }
        }
        startDuePreRides(a);
        ObjectNode res = o();
        Ride current = null;
        for (Ride r : rides.values()) {
            if (r.accountId != a.id) {
                continue;
            }
            progress(r);
            boolean live = r.stage.ordinal() < Stage.DONE.ordinal();
            // A ride cancelled while it searched never had a driver or van: it is no current ride for the app.
            boolean recentCancel = r.stage == Stage.CANCELLED && r.driverFirst != null
                    && System.currentTimeMillis() - r.cancelledMs < CANCELLED_SHOWN_MS;
            if (live || recentCancel) {
                current = r;
            }
        }
        if (current != null) {
            res.put("ride_supplier", RIDE_SUPPLIERS[current.p.supplier]);
            if (current.stage == Stage.SEARCHING) {
                res.put("pending_ride_status", "SEARCHING_FOR_DRIVER");
                res.put("proposal_id", current.p.id);
            } else {
                res.set("current_ride_details", rideDetails(current));
                res.put("route_identifier", "ride-" + current.id);
                if (current.stage == Stage.ARRIVING) {
                    res.set("boarding_pass", o("boarding_code", String.format("%04d", current.id % 10000),
                            "boarding_pass_instructions", "Show this code to " + current.driverFirst,
                            "pop_up_display", true, "boarding_pass_time_str", clock((long) nowSec())));
                }
            }
        } else {
            Ride fb = null;
            for (Ride r : rides.values()) {
                if (r.accountId == a.id && r.stage == Stage.DONE && !r.feedbackGiven) {
                    fb = r;
                }
            }
            if (fb != null) {
                res.put("feedback_ride", fb.id);
            }
        }
        List<ObjectNode> pre = new ArrayList<>();
        for (Series s : series.values()) {
            if (s.accountId != a.id) {
                continue;
            }
            for (PreRide pr : s.rides) {
                if (!pr.cancelled && !pr.started && pr.closing > nowSec()) {
                    pre.add(o("id", pr.id, "prescheduled_ride_details", o("rider_id", a.id,
                            "origin", searchResult(s.origin, s.originText), "destination", searchResult(s.dest, s.destText),
                            "n_passengers", s.passengers, "opening_timeslot_ts", pr.opening, "closing_timeslot_ts", pr.closing)));
                }
            }
        }
        res.set("prescheduled_rides", a(pre));
        res.put("prescheduled_rides_count", pre.size());
        return res;
    }

    // ---- recurring prescheduled rides ----

    private Series newSeries(Account a, double[] origin, double[] dest, String ot, String dt, int passengers, String type, long cost) {
        Series s = new Series();
        s.id = newId();
        s.accountId = a.id;
        s.origin = origin;
        s.dest = dest;
        s.originText = ot;
        s.destText = dt;
        s.passengers = passengers;
        s.type = type;
        s.costCents = cost;
        series.put(s.id, s);
        return s;
    }

    private PreRide addPreRide(Series s, long opening) {
        PreRide pr = new PreRide();
        pr.id = newId();
        pr.series = s;
        pr.opening = opening;
        pr.closing = opening + TIMESLOT_SEC;
        s.rides.add(pr);
        return pr;
    }

    /** The openings of a series: one, or each day/week from the first up to the end date (at most 30). */
    private static List<Long> openings(long first, String type, Long endTs) {
        List<Long> out = new ArrayList<>();
        out.add(first);
        if ("D".equals(type) || "W".equals(type)) {
            long step = "D".equals(type) ? 86400 : 7 * 86400;
            long end = endTs != null && endTs > first ? (endTs > 100_000_000_000L ? endTs / 1000 : endTs)
                    : first + ("D".equals(type) ? 6 : 3) * step;
            for (long t = first + step; t <= end + TIMESLOT_SEC && out.size() < 30; t += step) {
                out.add(t);
            }
        }
        return out;
    }

    private ObjectNode seriesJson(Series s) {
        int live = 0;
        for (PreRide pr : s.rides) {
            if (!pr.cancelled) {
                live++;
            }
        }
        return o("id", s.id, "rides_number", live, "prescheduled_recurring_series_details", o(
                "origin", searchResult(s.origin, s.originText), "destination", searchResult(s.dest, s.destText),
                "n_passengers", s.passengers, "recurring_series_type", s.type));
    }

    private static ObjectNode preRideJson(PreRide pr) {
        return o("id", pr.id, "prescheduled_recurring_series_id", pr.series.id,
                "prescheduled_recurring_series_ride_details", o("opening_timeslot_ts", pr.opening, "closing_timeslot_ts", pr.closing));
    }

    private ObjectNode seriesInfo(Series s) {
        List<ObjectNode> list = new ArrayList<>();
        for (PreRide pr : s.rides) {
            if (!pr.cancelled) {
                list.add(preRideJson(pr));
            }
        }
        return o("prescheduled_recurring_series", seriesJson(s), "prescheduled_recurring_series_rides", a(list));
    }

    private static final class SeriesAsk {
        double[] origin;
        double[] dest;
        String ot;
        String dt;
        int passengers;
        String type;
        List<Long> openings;
    }

    private SeriesAsk seriesAsk(Account a, JsonNode b) {
        JsonNode rd = path(b, "prescheduled_recurring_series_ride_details");
        JsonNode sd = path(b, "prescheduled_recurring_series_details");
        SeriesAsk ask = new SeriesAsk();
        ask.origin = Json.latLng(path(sd, "origin", "latlng"));
        ask.dest = Json.latLng(path(sd, "destination", "latlng"));
        ask.ot = placeText(path(sd, "origin"));
        ask.dt = placeText(path(sd, "destination"));
        Long n = lng(sd, "n_passengers");
        ask.passengers = n == null ? 1 : n.intValue();
        int t = enumIndex(path(sd, "recurring_series_type"), "OT", "D", "W");
        ask.type = t < 0 ? "OT" : new String[]{"OT", "D", "W"}[t];
        checkTrip(ask.origin, ask.dest, ask.passengers);
        ask.ot = ask.ot != null && !ask.ot.isEmpty() ? ask.ot : describe(ask.origin);
        ask.dt = ask.dt != null && !ask.dt.isEmpty() ? ask.dt : describe(ask.dest);
        Long opening = lng(rd, "opening_timeslot_ts");
        if (opening == null) {
            throw fail("PrescheduledRideTimeslotError", "Please pick a time.");
        }
        checkTimeslot(opening);
        ask.openings = openings(opening, ask.type, lng(b, "end_date_timestamp"));
        for (Series s : series.values()) {
            if (s.accountId != a.id) {
                continue;
            }
            for (PreRide pr : s.rides) {
                if (!pr.cancelled && ask.openings.contains(pr.opening)) {
                    throw fail("PrescheduledRideOverbookingError", "You already have a ride booked at " + clock(pr.opening) + ".");
                }
            }
        }
        return ask;
    }

    ObjectNode validateRecurringPreScheduledRide(JsonNode b) {
        Account a = auth(b);
        SeriesAsk ask = seriesAsk(a, b);
        Proposal p = newProposal(a, ask.origin, ask.dest, ask.ot, ask.dt, ask.passengers, SUPPLIER_VIA, ask.openings.get(0));
        return o("pricing_message", money(p.costCents) + " per ride, " + ask.openings.size() + " ride(s)",
                "proposal", proposalJson(p));
    }

    ObjectNode bookRecurringPreScheduledRide(JsonNode b) {
        Account a = auth(b);
        SeriesAsk ask = seriesAsk(a, b);
        if (defaultMethod(a) == null && a.creditCents <= 0 && !subscribed(a)) {
            throw fail("PaymentError", "Please add a payment method to book.");
        }
        Proposal p = newProposal(a, ask.origin, ask.dest, ask.ot, ask.dt, ask.passengers, SUPPLIER_VIA, ask.openings.get(0));
        Series s = newSeries(a, ask.origin, ask.dest, ask.ot, ask.dt, ask.passengers, ask.type, p.costCents);
        for (Long t : ask.openings) {
            addPreRide(s, t);
        }
        return seriesInfo(s);
    }

    ObjectNode getRecurringPreScheduledRide(JsonNode b) {
        Account a = auth(b);
        List<ObjectNode> ss = new ArrayList<>();
        List<ObjectNode> rs = new ArrayList<>();
        for (Series s : series.values()) {
            if (s.accountId != a.id) {
                continue;
            }
            boolean any = false;
            for (PreRide pr : s.rides) {
                if (!pr.cancelled && !pr.started && pr.closing > nowSec()) {
                    rs.add(preRideJson(pr));
                    any = true;
                }
            }
            if (any) {
                ss.add(seriesJson(s));
            }
        }
        return o("prescheduled_recurring_series", a(ss), "prescheduled_recurring_series_rides", a(rs),
                "pricing_message", "You pay after each ride");
    }

    private PreRide preRide(Account a, Long id) {
        for (Series s : series.values()) {
            if (s.accountId != a.id) {
                continue;
            }
            for (PreRide pr : s.rides) {
                if (id != null && pr.id == id) {
                    return pr;
                }
            }
        }
        throw fail("NoSuchRide", "We couldn't find this booking.");
    }

    ObjectNode cancelRecurringPreScheduledRide(JsonNode b) {
        Account a = auth(b);
        PreRide pr = preRide(a, lng(b, "prescheduled_ride_id"));
        if (pr.cancelled || pr.started) {
            throw fail("PrescheduledRideStatusError", "This ride can no longer be cancelled.");
        }
        if (Boolean.TRUE.equals(bool(b, "cancel_all"))) {
            for (PreRide other : pr.series.rides) {
                if (!other.started && other.opening >= pr.opening) {
                    other.cancelled = true;
                }
            }
        } else {
            pr.cancelled = true;
        }
        return o("is_canceled", true);
    }

    ObjectNode editRecurringPreScheduledRide(JsonNode b) {
        Account a = auth(b);
        JsonNode ride = path(b, "prescheduled_recurring_series_ride");
        PreRide pr = preRide(a, lng(ride, "id"));
        if (pr.cancelled || pr.started) {
            throw fail("PrescheduledRideStatusError", "This ride can no longer be changed.");
        }
        Long opening = lng(ride, "prescheduled_recurring_series_ride_details", "opening_timeslot_ts");
        if (opening == null) {
            throw fail("PrescheduledRideTimeslotError", "Please pick a time.");
        }
        checkTimeslot(opening);
        long shift = opening - pr.opening;
        List<PreRide> moving = new ArrayList<>();
        if (Boolean.TRUE.equals(bool(b, "edit_all"))) {
            for (PreRide other : pr.series.rides) {
                if (!other.cancelled && !other.started && other.opening >= pr.opening) {
                    moving.add(other);
                }
            }
        } else {
            moving.add(pr);
        }
        for (Series s : series.values()) {
            if (s.accountId != a.id) {
                continue;
            }
            for (PreRide other : s.rides) {
                if (other.cancelled || moving.contains(other)) {
                    continue;
                }
                for (PreRide m : moving) {
                    if (other.opening == m.opening + shift) {
                        throw fail("PrescheduledRideOverbookingError", "You already have a ride booked at " + clock(other.opening) + ".");
                    }
                }
            }
        }
        for (PreRide m : moving) {
            m.opening += shift;
            m.closing += shift;
        }
        return seriesInfo(pr.series);
    }

    /** A short page for the legal and FAQ links the configuration gives. */
    static String legalPage(String which) {
        String title;
        String body;
        switch (which) {
            case "privacy":
                title = "Privacy policy";
                body = "We keep your name, contact details, payment methods and rides to provide the service.";
                break;
            case "terms":
                title = "Terms of use";
                body = "Book rides in the service area. Fees apply when you cancel after your driver is on the way.";
                break;
            case "subscription":
                title = "Pass terms";
                body = "A pass covers the first passenger on shared rides for its term. Auto-renew can be turned off at any time.";
                break;
            case "faq":
                title = "Questions and answers";
                body = "How do I pay? With ride credit first, then your default card. Can I cancel? Free until two minutes after a driver is assigned.";
                break;
            default:
                return null;
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + body + "</p></body></html>";
    }

    static String uuid() {
        return UUID.randomUUID().toString();
    }
}
