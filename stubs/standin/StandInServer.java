// Stand-in for the servers the app talks to and that can't be had here: the rider backend behind
// via.rider.frontend.ViaApi (/account/rider, /account/general, /ops/rider, /rider/trip), the Google web services
// the app and via.rider.util.GeocodingService call at absolute addresses (Places autocomplete/details, Geocoding,
// Directions, Roads snapToRoads, Street View metadata) and the location SDK's server (POST /v1/track).
// One small HTTP server on 127.0.0.1 at a free port keeps all state in memory and computes every answer from the
// request; the app reaches it through its base-URL preference (pref_server_base_url) and the Google one
// (pref_google_base_url).
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Start with {@link #start()}; point the app's pref_server_base_url (and pref_google_base_url) at {@link #baseUrl()}.
 * Backend calls are JSON POSTs answered with 200 and the app's response JSON, or with an error status and
 * {"error": ApiErrorCode, "message", "uuid"}.
 */
public final class StandInServer {

    private final HttpServer http;
    private final ExecutorService pool;
    private final String baseUrl;
    private final RiderBackend backend;
    private final GoogleServices google = new GoogleServices();
    private final Map<String, Function<JsonNode, ObjectNode>> posts = new LinkedHashMap<>();

    private StandInServer(HttpServer http, ExecutorService pool) {
        this.http = http;
        this.pool = pool;
        // The server speaks plain HTTP on the loopback address only, unlike the public Google web
        // services it answers for, which are reached over HTTPS.
        this.baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        this.backend = new RiderBackend(baseUrl);
        routes();
    }

    /** Starts on 127.0.0.1 at a free port; all its threads are daemon threads. */
    public static StandInServer start() throws IOException {
        final AtomicInteger n = new AtomicInteger();
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(pool);
        final StandInServer server = new StandInServer(http, pool);
        http.createContext("/", server::handle);
        // The server's dispatcher thread takes its daemon flag from the thread that starts it.
        final IOException[] failed = new IOException[1];
        Thread starter = new Thread(() -> {
            try {
                http.start();
            } catch (RuntimeException e) {
                failed[0] = new IOException(e);
            }
        }, "standin-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        if (failed[0] != null) {
            throw failed[0];
        }
        return server;
    }

    /** "http://127.0.0.1:PORT" */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The 4-digit code last "sent by SMS" (or call) to this phone, or null; any formatting of the number works. */
    public String lastVerificationCode(String phone) {
        return backend.lastVerificationCode(phone);
    }

    /** The text of the last SMS sent to this phone (a verification code or a new password), or null. */
    public String lastSms(String phone) {
        return backend.lastSms(phone);
    }

    /** Billing: false (the default) declines every purchase. */
    public void setPurchasesAccepted(boolean accepted) {
        backend.setPurchasesAccepted(accepted);
    }

    /** false: the rider's city offers no business profiles, so none can be added (true, the default: one can). */
    public void setBusinessProfilesOffered(boolean offered) {
        backend.setBusinessProfilesOffered(offered);
    }

    /**
     * State of the latest ride: NONE, SEARCHING, DRIVER_ASSIGNED, ARRIVING, IN_RIDE, FINISHED, DONE (finished and
     * no longer shown) or CANCELLED. Rides move on with time (search 10 s, the drive to the pick-up and the ride as long as the
     * proposal said, 60 s at the pick-up, 20 s shown as finished).
     */
    public String rideState() {
        return backend.rideState();
    }

    /** true: rides stay in their state until {@link #advanceRide()} moves them on (no moving on with time). */
    public void holdRides(boolean held) {
        backend.holdRides(held);
    }

    /** The ride rating the rider last sent for the latest ride (addRideFeedback), or null: none sent, or sent without stars. */
    public Integer rideRating() {
        return backend.rideRating();
    }

    /** true/false: it is (not) peak hours whatever the time (fares 20% higher, the peak popup); null: by the Singapore clock. */
    public void setPeak(Boolean peak) {
        backend.setPeak(peak);
    }

    /** Moves the latest ride on to its next state at once; answers the new state. */
    public String advanceRide() {
        return backend.advanceRide();
    }

    /** Emails of the accounts, in order of creation. */
    public List<String> accountEmails() {
        return backend.accountEmails();
    }

    /** Ride credit of the account with this email, in cents, or null when there is none. */
    public Long creditCents(String email) {
        return backend.creditCents(email);
    }

    // ------------------------------------------------------------------ routing

    private void post(String path, Function<JsonNode, ObjectNode> handler) {
        posts.put(path, handler);
    }

    private void routes() {
        RiderBackend b = backend;
        String a = "/account/rider";
        String o = "/ops/rider";
        post(a + "/login", b::login);
        post(a + "/logout", b::logOut);
        post(a + "/create", b::createAccount);
        post(a + "/check_availability", b::checkNewAccountValid);
        post(a + "/password/forgot", b::forgotPassword);
        post(a + "/password/change", b::changePassword);
        post(a + "/get", b::getAccount);
        post(a + "/credit_card/commuter_benefits", b::getCommuterBenefits);
        post(a + "/credit_card/remove", b::removeCreditCard);
        post(a + "/credit_card/edit", b::editCreditCard);
        post(a + "/credit_card/add", b::addCreditCard);
        post(a + "/credit/autorefill", b::setAutoRefill);
        post(a + "/subscription/auto_renew", b::setAutoRenewSubscription);
        post(a + "/enjoy_ride/strings", b::getEnjoyTheRideScreenStrings);
        post(a + "/payment_method/available_methods", b::getAvailablePaymentMethods);
        post(a + "/purchase/make", b::makePurchase);
        post(a + "/promo_code/apply", b::usePromoCode);
        post(a + "/profile/update", b::updateProfile);
        post(a + "/configuration", b::getRiderConfigurations);
        post(a + "/pricing_scheme/popup", b::getPopup);
        post(a + "/share/get", b::getShareConfigurations);
        post(a + "/email/verification/resend", b::resendEmailVerification);
        post(a + "/phone/verification/start", b::startVerification);
        post(a + "/phone/verification/check", b::checkVerification);
        post(a + "/phone/validate", b::checkNewPhoneValid);
        post(a + "/persona/choose", b::choosePersona);
        post(a + "/persona/add", b::addPersona);
        post(a + "/persona/update", b::updatePersona);
        post(a + "/persona/delete", b::deletePersona);
        post(a + "/persona/validate_email", b::validateEmailForPersona);
        post(a + "/live_support/action_list/get", b::getSupportActionsList);
        post(a + "/live_support/action_view/get", b::getSupportActionDetails);
        post(a + "/live_support/action/execute", b::executeSupportAction);
        post("/account/general/config/get", b::getConfiguration);
        post(o + "/ride/cancel", b::cancelRide);
        post(o + "/ride/cancel/fee", b::getCancellationDetails);
        post(o + "/ride/details", b::getRideHistoryDetails);
        post(o + "/ride/feedback", b::addRideFeedback);
        post(o + "/ride/feedbackdetails", b::getRideFeedbackDetails);
        post(o + "/ride/request_driver_call", b::driverCall);
        post(o + "/maskedphone", b::getMaskedPhone);
        post(o + "/ride/personal_meter/info", b::getPersonalMeterInfo);
        post(o + "/route/get", b::getRoute);
        post(o + "/city/get", b::getCity);
        post(o + "/city/polygon/get", b::getServiceArea);
        post(o + "/polygon/whitelist", b::getManualSelectionWhitelists);
        post(o + "/proposal/get", b::getProposals);
        post(o + "/proposal/accept", b::acceptProposal);
        post(o + "/proposal/cancel", b::cancelRideProposal);
        post(o + "/payment/breakdown", b::getPriceBreakdown);
        post(o + "/payment/history", b::getPaymentHistory);
        post(o + "/payment_method/client_token/get", b::getNoncePaymentToken);
        post(o + "/ride/post_ride_data/get", b::getPostRideData);
        post(o + "/ride/tipping/post_ride", b::getPostRideTipping);
        post(o + "/ride/tipping", b::getTipping);
        post(o + "/heartbeat", b::heartBeat);
        post(o + "/heartbeat/non_important", b::heartBeat);
        post(o + "/feature_toggles/get", b::featureToggle);
        post(o + "/ride/prescheduled/recurring/get", b::getRecurringPreScheduledRide);
        post(o + "/proposal/prescheduled/recurring/cancel", b::cancelRecurringPreScheduledRide);
        post(o + "/proposal/prescheduled/recurring/validate", b::validateRecurringPreScheduledRide);
        post(o + "/proposal/prescheduled/recurring/book", b::bookRecurringPreScheduledRide);
        post(o + "/proposal/prescheduled/recurring/edit", b::editRecurringPreScheduledRide);
        post(o + "/proposal/prescheduled/timeslots", b::getPrescheduledTimeslots);
        post("/rider/trip/poi/get", b::getPoiList);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(method) && posts.containsKey(path)) {
                JsonNode body = readJson(ex);
                ObjectNode answer;
                synchronized (backend) {
                    answer = posts.get(path).apply(body);
                }
                sendJson(ex, 200, answer);
            } else if ("POST".equals(method) && "/v1/track".equals(path)) {
                Object[] r = google.track(readJson(ex), ex.getRequestHeaders().getFirst("Authorization"));
                sendJson(ex, (Integer) r[0], (JsonNode) r[1]);
            } else if ("GET".equals(method)) {
                handleGet(ex, path, query(ex.getRequestURI().getRawQuery()));
            } else {
                sendError(ex, new Failure(posts.containsKey(path) ? 405 : 404, null, "No such endpoint: " + method + " " + path));
            }
        } catch (Failure f) {
            sendError(ex, f);
        } catch (BadJson e) {
            sendError(ex, new Failure(400, null, "The request body is not JSON: " + e.getMessage()));
        } catch (RuntimeException e) {
            sendError(ex, new Failure(500, "TException", "Something went wrong on our side. Please try again."));
        } finally {
            ex.close();
        }
    }

    private void handleGet(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        // Routing here uses the path alone and ignores the host, so the Roads path /v1/snapToRoads
        // and the Maps paths are all answered by this one server. Google serves Roads from
        // roads.googleapis.com and these Maps services from maps.googleapis.com.
        switch (path) {
            case "/maps/api/place/autocomplete/json":
                sendJson(ex, 200, google.autocomplete(q));
                return;
            case "/maps/api/geocode/json":
                sendJson(ex, 200, google.geocode(q));
                return;
            case "/maps/api/place/details/json":
                sendJson(ex, 200, google.placeDetails(q));
                return;
            case "/maps/api/directions/json":
                sendJson(ex, 200, google.directions(q));
                return;
            case "/maps/api/streetview/metadata":
                sendJson(ex, 200, google.streetViewMetadata(q));
                return;
            case "/v1/snapToRoads": {
                Object[] r = google.snapToRoads(q);
                sendJson(ex, (Integer) r[0], (JsonNode) r[1]);
                return;
            }
            default:
                break;
        }
        String prefix = "/account/rider/legal/";
        String page = null;
        if (path.startsWith(prefix) && path.endsWith("/get")) {
            page = RiderBackend.legalPage(path.substring(prefix.length(), path.length() - 4));
        }
        if (page == null) {
            sendError(ex, new Failure(posts.containsKey(path) ? 405 : 404, null, "No such endpoint: GET " + path));
            return;
        }
        byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class BadJson extends RuntimeException {
        BadJson(String message) {
            super(message);
        }
    }

    private static JsonNode readJson(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
        }
        String text = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return Json.MAPPER.createObjectNode();
        }
        try {
            JsonNode node = Json.MAPPER.readTree(text);
            return node == null ? Json.MAPPER.createObjectNode() : node;
        } catch (IOException e) {
            throw new BadJson(e.getMessage());
        }
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return q;
    }

    private static void sendJson(HttpExchange ex, int status, JsonNode body) throws IOException {
        byte[] bytes = Json.MAPPER.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendError(HttpExchange ex, Failure f) throws IOException {
        ObjectNode body = Json.o("error", f.code, "message", f.getMessage(), "uuid", RiderBackend.uuid());
        if (f.extra != null) {
            body.setAll(f.extra);
        }
        sendJson(ex, f.status, body);
    }
}
