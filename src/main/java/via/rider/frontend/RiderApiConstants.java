/*
 * Gathers in one static holder the literal values the rider client shares with its servers: HTTP
 * method tokens, two header names, relative endpoint paths, complete Google web-service URLs, and
 * the JSON field names used in request and response bodies. Every member is static and the class
 * declares no methods, so each value is read straight off the class name, and nothing has to be
 * created or called first. Most members are final String compile-time constants, so their values
 * are copied into each class that reads them, and a changed value reaches that class only when it
 * is rebuilt. The three timeout fields at the top are plain static ints that any code may
 * reassign. The one collection member fixes the order of the supported payment method types.
 */
package via.rider.frontend;

import java.util.ArrayList;

import via.rider.frontend.payment3.PaymentMethodType;

/**
 * No instance state exists here: every member is static, and the implicit constructor does
 * nothing. The three timeout fields above this declaration are not final and hold millisecond
 * counts built by multiplication: 5 * 1000 gives 5000 for the heartbeat socket, 30 * 1000 gives
 * 30000 for the heartbeat, and 20 * 1000 gives 20000 for the default. An assignment to any of them
 * anywhere in the process changes the value that every later reader sees. Unlike the final
 * constants, these values are not copied into other classes at build time.
 */
public class RiderApiConstants {

    ////////////////////////////////
    // API headers
    ////////////////////////////////
    /**
     * Heartbeat socket timeout, in millis.
     */
    public static int HEART_BEAT_SOCKET_TIMEOUT_IN_MILLIS = 5 * 1000;

    /**
     * Heartbeat timeout, in millis.
     */
    public static int HEART_BEAT_TIMEOUT_IN_MILLIS = 30 * 1000;

    /**
     * Default timeout, in millis.
     */
    public static int DEFAULT_TIMEOUT_IN_MILLIS = 20 * 1000;

    /**
     * The eight METHOD_ values are the standard HTTP method tokens in upper case. HTTP treats
     * method names as case-sensitive, so "get" is not the same method as "GET". A String.equals
     * comparison against these constants matches only the exact upper-case spelling.
     */
    public static final String METHOD_HEAD = "HEAD";
    public static final String METHOD_DELETE = "DELETE";
    public static final String METHOD_PATCH = "PATCH";
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_PUT = "PUT";
    public static final String METHOD_TRACE = "TRACE";
    public static final String METHOD_OPTIONS = "OPTIONS";

    /**
     * Names a request header in lower case. HTTP header names compare without regard to case, so
     * "timeout" and "Timeout" name the same header. Nothing in this class links it to the
     * millisecond fields above.
     */
    public static final String HEADER_TIMEOUT = "timeout";

    /**
     * Holds the standard HTTP header name that carries a client's preferred response languages. A
     * value is usually a comma list of language tags with optional q weights, such as
     * "en-US,en;q=0.8". The constant holds only the header name, never a value.
     */
    public static final String HEADER_ACCEPT_LANGUAGE = "Accept-Language";

    /**
     * Holds a plain snake_case string outside both the PATH_ and the PARAM_ naming sets. Like the
     * JSON keys below, it is compared character for character, so a change in case or in an
     * underscore makes it a different string.
     */
    public static final String EMAIL_VERIFICATION_POPUP = "email_verification_popup";

    /**
     * Holds the version as the String "1" rather than an int, so it can go into a header, a path
     * or a JSON string field without conversion. A numeric comparison needs an explicit parse;
     * Integer.parseInt on it gives 1.
     */
    public static final String SUPPORT_API_VERSION = "1";

    /**
     * Every PATH_ value starts with a slash and carries no scheme, host or query string, unlike
     * the Google entries further down, which are full https URLs. Joining one to a base address
     * that already ends in a slash gives a double slash. Most sit under "/account/rider" or
     * "/ops/rider". The list is in ASCII order of constant name, where "_" sorts after letters.
     * For example, PATH_PERSONAL_METER_INFO_REQUEST comes before PATH_PERSONA_ADD because L sorts
     * before the underscore, so a new entry has one fixed place.
     */
    public static final String PATH_ACCEPT_PROPOSAL_REQUEST = "/ops/rider/proposal/accept";
    public static final String PATH_ADD_CREDIT_CARD_REQUEST = "/account/rider/credit_card/add";
    public static final String PATH_ADD_RIDE_FEEDBACK_REQUEST = "/ops/rider/ride/feedback";
    /**
     * Booking, cancelling, editing and validating a prescheduled ride each come as a pair. The
     * single-ride path has a recurring twin that inserts "/recurring" before the final verb, for
     * example ".../prescheduled/book" against ".../prescheduled/recurring/book". They are distinct
     * endpoints, so the choice between them is made by which constant is used, not by anything
     * appended later.
     */
    public static final String PATH_BOOK_PRESCHEDULED_RIDE_REQUEST = "/ops/rider/proposal/prescheduled/book";
    public static final String PATH_BOOK_RECURRING_PRESCHEDULED_RIDE = "/ops/rider/proposal/prescheduled/recurring/book";
    public static final String PATH_CANCEL_PRESCHEDULED_RIDE_REQUEST = "/ops/rider/proposal/prescheduled/cancel";
    public static final String PATH_CANCEL_RECURRING_PRESCHEDULED_RIDE = "/ops/rider/proposal/prescheduled/recurring/cancel";
    public static final String PATH_CANCEL_RIDE_PROPOSAL_REQUEST = "/ops/rider/proposal/cancel";
    /**
     * Holds "/ops/rider/ride/cancel", which differs from PATH_CANCEL_RIDE_PROPOSAL_REQUEST
     * ("/ops/rider/proposal/cancel") in its middle segment. PATH_GET_CANCELLATION_DETAILS_REQUEST
     * is this exact path plus "/fee". Any check that matches paths by prefix with startsWith would
     * therefore accept both, while equals keeps them apart.
     */
    public static final String PATH_CANCEL_RIDE_REQUEST = "/ops/rider/ride/cancel";
    public static final String PATH_CHANGE_PASSWORD_REQUEST = "/account/rider/password/change";
    public static final String PATH_CHECK_NEW_ACCOUNT_VALID_REQUEST = "/account/rider/check_availability";
    /**
     * The two phone verification paths share "/account/rider/phone/verification/" and differ only
     * in the last segment, "check" here and "start" in PATH_START_VERIFICATION.
     * PATH_VALIDATE_NEW_PHONE is a third phone path outside that prefix, ending in
     * "/phone/validate".
     */
    public static final String PATH_CHECK_VERIFICATION = "/account/rider/phone/verification/check";
    public static final String PATH_CREATE_ACCOUNT_REQUEST = "/account/rider/create";
    public static final String PATH_EDIT_CREDIT_CARD_REQUEST = "/account/rider/credit_card/edit";
    public static final String PATH_EDIT_PRESCHEDULED_RIDE_REQUEST = "/ops/rider/proposal/prescheduled/edit";
    public static final String PATH_EDIT_RECURRING_PRESCHEDULED_RIDE = "/ops/rider/proposal/prescheduled/recurring/edit";
    /**
     * Unlike every other entry in this list, this path sits under "/ops/scheduler" rather than a
     * rider segment. PATH_GET_FEATURE_TOGGLES_REQUEST reads from "/ops/rider/feature_toggles/get",
     * so reading toggles and changing a toggle's state go to different prefixes. The two paths
     * also spell the word differently, "featuretoggle" here and "feature_toggles" there.
     */
    public static final String PATH_FEATURE_TOGGLE_STATE_REQUEST = "/ops/scheduler/featuretoggle/state/change";
    public static final String PATH_FEEDBACK_PARAMS_REQUEST = "/ops/rider/ride/feedbackparams";
    public static final String PATH_FORGOT_PASSWORD_REQUEST = "/account/rider/password/forgot";
    public static final String PATH_GET_ACCOUNT_REQUEST = "/account/rider/get";
    public static final String PATH_GET_AVAILABLE_PAYMENT_METHODS = "/account/rider/payment_method/available_methods";
    public static final String PATH_GET_CANCELLATION_DETAILS_REQUEST = "/ops/rider/ride/cancel/fee";
    public static final String PATH_GET_CITY_REQUEST = "/ops/rider/city/get";
    public static final String PATH_GET_COMMUTER_BENEFITS_REQUEST = "/account/rider/credit_card/commuter_benefits";
    /**
     * Holds the only path under "/account/general"; every other account path uses
     * "/account/rider". Compare PATH_GET_RIDER_CONFIGURATION, which is
     * "/account/rider/configuration" with no trailing "get" segment.
     */
    public static final String PATH_GET_CONFIGURATION_REQUEST = "/account/general/config/get";
    public static final String PATH_GET_ENJOY_THE_RIDE_SCREEN_STRINGS_REQUEST = "/account/rider/enjoy_ride/strings";
    public static final String PATH_GET_FEATURE_TOGGLES_REQUEST = "/ops/rider/feature_toggles/get";
    public static final String PATH_GET_PAYMENT_TOKEN_REQUEST = "/ops/rider/payment_method/client_token/get";
    /**
     * Holds the only path here that begins with "/rider" directly, with no "/account" or "/ops"
     * segment in front of it.
     */
    public static final String PATH_GET_POI = "/rider/trip/poi/get";
    public static final String PATH_GET_POPUP_REQUEST = "/account/rider/pricing_scheme/popup";
    public static final String PATH_GET_PRICE_BREAKDOWN_REQUEST = "/ops/rider/payment/breakdown";
    /**
     * The recurring read path uses the "/ops/rider/ride/prescheduled" prefix, as does
     * PATH_PRESCHEDULED_RIDES. Booking, cancelling, editing and validating prescheduled rides all
     * use "/ops/rider/proposal/prescheduled" instead. So reads and writes for the same kind of
     * ride differ in their third segment.
     */
    public static final String PATH_GET_RECURRING_PRESCHEDULED_RIDE = "/ops/rider/ride/prescheduled/recurring/get";
    public static final String PATH_GET_RIDER_CONFIGURATION = "/account/rider/configuration";
    public static final String PATH_GET_RIDES_SUMMARY_REQUEST = "/ops/rider/ride/summary";
    public static final String PATH_GET_ROUTE = "/ops/rider/route/get";
    public static final String PATH_GET_SHARE_CONFIGURATIONS_REQUEST = "/account/rider/share/get";
    /**
     * There are two heartbeat paths: this one, and PATH_NON_IMPORTANT_HEARTBEAT_REQUEST, which
     * appends "/non_important" to it. A contains or startsWith test on this path therefore also
     * matches the other one.
     */
    public static final String PATH_HEARTBEAT_REQUEST = "/ops/rider/heartbeat";
    public static final String PATH_LOGIN_REQUEST = "/account/rider/login";
    public static final String PATH_LOGOUT = "/account/rider/logout";
    public static final String PATH_MANUAL_SELECTION_WHITELISTS_REQUEST = "/ops/rider/polygon/whitelist";
    public static final String PATH_MASKED_PHONE_REQUEST = "/ops/rider/maskedphone";
    public static final String PATH_NON_IMPORTANT_HEARTBEAT_REQUEST = "/ops/rider/heartbeat/non_important";
    public static final String PATH_PAYMENT_HISTORY_REQUEST = "/ops/rider/payment/history";
    public static final String PATH_PERSONAL_METER_INFO_REQUEST = "/ops/rider/ride/personal_meter/info";
    /**
     * The four persona paths share "/account/rider/persona/" and end in "add", "choose", "delete"
     * and "update". PATH_VALIDATE_EMAIL_FOR_PERSONA adds a fifth one ending in "validate_email".
     */
    public static final String PATH_PERSONA_ADD = "/account/rider/persona/add";
    public static final String PATH_PERSONA_CHOOSE = "/account/rider/persona/choose";
    public static final String PATH_PERSONA_DELETE = "/account/rider/persona/delete";
    public static final String PATH_PERSONA_UPDATE = "/account/rider/persona/update";
    public static final String PATH_POST_RIDE_REQUEST = "/ops/rider/ride/post_ride_data/get";
    public static final String PATH_POST_RIDE_TIPPING_REQUEST = "/ops/rider/ride/tipping/post_ride";
    public static final String PATH_PRESCHEDULED_RIDES = "/ops/rider/ride/prescheduled/get";
    /**
     * Timeslot lookup sits under the proposal prefix next to the prescheduled book and validate
     * paths. The list of prescheduled rides on the line above sits under the ride prefix.
     */
    public static final String PATH_PRESCHEDULED_TIMESLOTS = "/ops/rider/proposal/prescheduled/timeslots";
    public static final String PATH_PRICING_INFO_REQUEST = "/account/rider/pricing/info";
    public static final String PATH_PROPOSAL_REQUEST = "/ops/rider/proposal/get";
    public static final String PATH_PURCHASE_MAKE = "/account/rider/purchase/make";
    public static final String PATH_REMOVE_CREDIT_CARD_REQUEST = "/account/rider/credit_card/remove";
    public static final String PATH_RESEND_EMAIL_VERIFICATION = "/account/rider/email/verification/resend";
    public static final String PATH_RIDE_FEEDBACK_DETAILS_REQUEST = "/ops/rider/ride/feedbackdetails";
    public static final String PATH_RIDE_HISTORY_DETAILS_REQUEST = "/ops/rider/ride/details";
    public static final String PATH_RIDE_REQUEST_DRIVER_CALL = "/ops/rider/ride/request_driver_call";
    public static final String PATH_RIDE_TIPPING_REQUEST = "/ops/rider/ride/tipping";
    public static final String PATH_SERVICE_AREA_REQUEST = "/ops/rider/city/polygon/get";
    /**
     * The refill and renew paths differ in spelling as well as in segment: "/credit/autorefill"
     * has no underscore, while "/subscription/auto_renew" has one. The same split appears in the
     * JSON keys "autorefill" and "auto_renew".
     */
    public static final String PATH_SET_AUTO_REFILL_REQUEST = "/account/rider/credit/autorefill";
    public static final String PATH_SET_AUTO_RENEW_REQUEST = "/account/rider/subscription/auto_renew";
    public static final String PATH_START_VERIFICATION = "/account/rider/phone/verification/start";
    /**
     * The three live support paths share "/account/rider/live_support/" and end in
     * "action/execute", "action_list/get" and "action_view/get". In the ASCII order, the ACTIONS
     * constant sorts before ACTION_INFO because S comes before the underscore.
     */
    public static final String PATH_SUPPORT_EXECUTE_ACTION = "/account/rider/live_support/action/execute";
    public static final String PATH_SUPPORT_GET_ACTIONS = "/account/rider/live_support/action_list/get";
    public static final String PATH_SUPPORT_GET_ACTION_INFO = "/account/rider/live_support/action_view/get";
    public static final String PATH_UPDATE_PROFILE_REQUEST = "/account/rider/profile/update";
    public static final String PATH_USE_PROMO_CODE_REQUEST = "/account/rider/promo_code/apply";
    public static final String PATH_VALIDATE_EMAIL_FOR_PERSONA = "/account/rider/persona/validate_email";
    public static final String PATH_VALIDATE_NEW_PHONE = "/account/rider/phone/validate";
    public static final String PATH_VALIDATE_PRESCHEDULED_RIDE_REQUEST = "/ops/rider/proposal/prescheduled/validate";
    public static final String PATH_VALIDATE_RECURRING_PRESCHEDULED_RIDE = "/ops/rider/proposal/prescheduled/recurring/validate";

    ////////////////////////////////
    // Google API
    ////////////////////////////////
    // Google API Paths
    public static final String PATH_GOOGLE_AUTOCOMPLETE_WEB = "https://maps.googleapis.com/maps/api/place/autocomplete/json";
    /**
     * Each Google entry is a complete https URL on a public Google host, ending at the endpoint
     * with no query string. Any request parameter, such as key, input, latlng or placeid, has to
     * follow as a query string after a question mark. The autocomplete, geocoding, place details
     * and Street View metadata URLs share maps.googleapis.com under "/maps/api/" and end in
     * "/json". Snap-to-roads alone lives on roads.googleapis.com, under a "/v1/" version segment.
     */
    public static final String PATH_GOOGLE_GEOCODER = "https://maps.googleapis.com/maps/api/geocode/json";
    public static final String PATH_GOOGLE_PLACES = "https://maps.googleapis.com/maps/api/place/details/json";
    /**
     * The Roads service takes "path" and "interpolate" as request parameters, spelled by
     * PARAM_PATH and PARAM_INTERPOLATE. It replies with camelCase fields, and PARAM_SNAPPED_POINTS
     * ("snappedPoints"), PARAM_ORIGINAL_INDEX ("originalIndex") and PARAM_SNAPPED_PLACE_ID
     * ("placeId") match that spelling rather than the snake_case used by nearly every other key
     * here.
     */
    public static final String PATH_GOOGLE_SNAP_TO_ROAD = "https://roads.googleapis.com/v1/snapToRoads";
    /**
     * The Street View metadata endpoint reports whether imagery exists near a location without
     * returning an image. Its reply carries a status string and, when imagery is found, fields
     * named pano_id and location, which PARAM_PANO_ID and PARAM_LOCATION spell.
     */
    public static final String PATH_GOOGLE_STREETVIEW_METADATA = "https://maps.googleapis.com/maps/api/streetview/metadata";

    //  JSON tags
    public static final String PARAM_N_PASSENGERS = "n_passengers";
    /**
     * Each PARAM_ value is a JSON key, and JSON parsers compare keys exactly and case-sensitively.
     * The string is what appears in a body, not the Java name, so renaming a constant changes
     * nothing sent or read, while editing its string changes the key. Several constants share one
     * string. For example, PARAM_N_PASSENGERS and PARAM_STOP_NUM_PASSENGERS both hold
     * "n_passengers", so an edit to one leaves its twin holding the old key.
     */
    public static final String PARAM_SUPPORTED_PAYMENT_METHODS = "supported_payment_methods";
    public static final String PARAM_MULTIPLE_CURRENCY_MESSAGE = "multiple_currency_str";
    public static final String PARAM_LIVE_SUPPORT_FTS = "live_support_fts";
    public static final String PARAM_PAYMENT_TYPE = "payment_type";
    public static final String PARAM_PAYMENT_TYPE_SURCHARGE = "payment_type_surcharge";
    /**
     * Three keys share the "payment_type_surcharge" stem: the bare key, one ending "_cents" and
     * one ending "_message". Keys that name cents, such as amount_granted_in_cents,
     * price_change_cents or flat_tip_amount_cents, speak of minor units. In a currency with 100
     * minor units, a value of 250 under such a key is 2.50.
     */
    public static final String PARAM_PAYMENT_TYPE_SURCHARGE_CENTS = "payment_type_surcharge_cents";
    public static final String PARAM_PAYMENT_TYPE_SURCHARGE_MESSAGE = "payment_type_surcharge_message";
    public static final String PARAM_BOARDING_PASS_TIME_STR = "boarding_pass_time_str";
    public static final String PARAM_ACCOUNT_COMMANDS = "account_commands";
    /**
     * Many keys come in pairs where one member adds "_str": amount and amount_str, balance and
     * balance_str, ride_cost and ride_cost_str, credit_amount and credit_amount_str. The suffix is
     * part of the key, so each pair is two separate JSON fields, and reading one never yields the
     * other.
     */
    public static final String PARAM_AMOUNT_CHARGED_STR = "amount_charged_str";
    public static final String PARAM_BALANCE_RIDE_CREDIT_LEFT_STR = "balance_ride_credit_left_str";
    /**
     * PARAM_AUTO_RENEW_SUBSCRIPTION, PARAM_AUTORENEW and PARAM_AUTO_RENEW are three separate keys:
     * "auto_renew_subscription", "autorenew" with no underscore, and "auto_renew" in the sorted
     * block below. Refill shows the same split between "autorefill" and "do_auto_refill", so a
     * text search for one spelling misses the others.
     */
    public static final String PARAM_AUTO_RENEW_SUBSCRIPTION = "auto_renew_subscription";
    public static final String PARAM_ACTIVE_SUBSCRIPTION = "active_subscription";
    public static final String PARAM_AUTORENEW = "autorenew";
    public static final String PARAM_AUTOREFILL = "autorefill";
    public static final String PARAM_AUTOREFILL_HEADER = "autorefill_header";
    public static final String PARAM_AUTORENEW_HEADER = "autorenew_header";
    public static final String PARAM_AUTOREFILL_SUB_HEADER = "autorefill_sub_header";
    public static final String PARAM_AUTORENEW_SUB_HEADER = "autorenew_sub_header";
    public static final String PARAM_AUTOREFILL_CONFIRMATION_TEXT = "autorefill_confirmation_text";
    public static final String PARAM_BOOKING_ETA_HEADER = "booking_eta_header";
    public static final String PARAM_BALANCE = "balance";
    public static final String PARAM_AUTORENEW_HEADER_INTERNAL = "autorenew_header_internal";
    public static final String PARAM_AUTORENEW_CONFIRMATION_TEXT = "autorenew_confirmation_text";
    public static final String PARAM_BUY_MORE_RIDE_CREDIT_HEADER = "buy_more_ride_credit_header";
    public static final String PARAM_RIDES_NUMBER = "rides_number";
    public static final String PARAM_BALANCE_RIDE_CREDIT = "balance_ride_credit";
    public static final String PARAM_AMOUNT_GRANTED_IN_CENTS = "amount_granted_in_cents";
    public static final String PARAM_ACCOUNT_BALANCE = "account_balance";
    public static final String PARAM_BUY_RIDES_INFO = "buy_rides_info";
    public static final String PARAM_BUTTONS = "buttons";
    public static final String PARAM_PAYMENT_METHODS_DETAILS = "payment_methods_details";
    public static final String PARAM_STATUS = "status";
    public static final String PARAM_OPTION_CONFIRMATION = "option_confirmation";
    public static final String PARAM_CURRENCY_CODE = "currency_code";
    public static final String PARAM_CONFIRMATION_TEXT = "confirmation_text";
    public static final String PARAM_BALANCE_STR = "balance_str";
    public static final String PARAM_INFO = "info";
    public static final String PARAM_ACTION_ID = "action_id";
    public static final String PARAM_AMOUNT_STR = "amount_str";
    public static final String PARAM_TEXT_FOR_EXTRA_PASSENGERS = "text_for_extra_passengers";
    public static final String PARAM_NUMBER_OF_PASSENGERS = "number_of_passengers";
    public static final String PARAM_BUTTON_TEXT = "button_text";
    /**
     * The key is "balance_without_subscription_str", worded differently from the constant name. It
     * sits beside PARAM_BALANCE_STR, which holds the shorter "balance_str".
     */
    public static final String PARAM_BALANCE_STR_WTO_PASS = "balance_without_subscription_str";
    public static final String PARAM_NUM_OF_COMPLETED_RIDES = "num_of_completed_rides";
    public static final String PARAM_POST_BOOK_THIS_RIDE = "post_book_this_ride";
    public static final String PARAM_BOARDING_PASS_INSTRUCTIONS = "boarding_pass_instructions";
    public static final String PARAM_SUBSCRIPTION_TERMS_OF_USE_LINK = "subscription_terms_of_use_link";
    public static final String PARAM_CREDIT_PURCHASE_OPTION_NEW = "credit_purchase_options_new";
    public static final String PARAM_PRICING_BREAKDOWN = "pricing_breakdown";
    public static final String PARAM_IS_CORPORATE_ONLY = "is_corporate_only";
    /**
     * Holds "override_suspicious_email" in the singular. PARAM_CAN_OVERRIDE_SUSPICIOUS_EMAIL in
     * the sorted block holds "can_override_suspicious_emails" with a plural ending, so the two
     * strings differ by more than the "can_" prefix.
     */
    public static final String PARAM_OVERRIDE_SUSPICIOUS_EMAIL = "override_suspicious_email";
    public static final String PARAM_NONCE_DETAILS = "nonce_details";
    public static final String PARAM_VIEWABLE_DATA = "viewable_data";
    public static final String PARAM_CC_NAME = "cc_name";
    public static final String PARAM_ALLOW_PRESCHEDULING_RIDES = "allow_prescheduling_rides";
    public static final String PARAM_BOOKING_PICKUP_HEADER = "booking_pickup_header";
    public static final String PARAM_ACTIVE_PERSONA_ID = "active_persona_id";
    public static final String PARAM_EMAIL_VERIFICATION_STATE = "email_verification_state";
    public static final String PARAM_BOOKING_FEE_MESSAGE = "booking_fee_message";
    public static final String PARAM_BUY_SUBSCRIPTION_INFO = "buy_subscription_info";
    public static final String PARAM_GEOCODED_ADDR = "geocoded_addr";
    public static final String PARAM_ACTION_LIST_TYPE = "action_list_type";
    public static final String PARAM_PROPOSAL_LIST = "proposal_list";
    public static final String PARAM_RIDER_ACCOUNT = "rider_account";
    public static final String PARAM_BREAKDOWN_HEADER = "breakdown_header";
    public static final String PARAM_SHOW_WALKING_MAP = "show_walking_map";
    public static final String PARAM_ANNOUNCEMENT_ID = "announcement_id";
    public static final String PARAM_BOUNDING_LATLNGS = "bounding_latlngs";
    public static final String PARAM_EMAIL = "email";
    public static final String PARAM_PAYMENT_METHODS_AUTO_RENEW = "payment_methods_auto_renew";
    public static final String PARAM_HEADER = "header";
    public static final String PARAM_ERROR = "error";
    public static final String PARAM_PAYMENT_METHODS_AUTO_REFILL = "payment_methods_auto_refill";
    public static final String PARAM_PRICING_MESSAGE = "pricing_message";
    public static final String PARAM_PAYMENT_METHODS_FT_MAP = "payment_methods_ft_map";
    public static final String PARAM_NEW_IDENTITY = "new_identity";
    public static final String PARAM_DO_AUTO_REFILL = "do_auto_refill";
    /**
     * "html_instructions", together with "routes", "legs", "steps", "start_location",
     * "end_location", "start_address", "end_address", "polyline" and "bounds" defined elsewhere in
     * this class, are field names from Google Directions responses. In those responses each route
     * holds legs, each leg holds steps, and each step carries html_instructions, a polyline and
     * start and end locations.
     */
    public static final String PARAM_HTML_INSTRUCTIONS = "html_instructions";
    /**
     * PARAM_DESCRIPTION and PARAM_POI_DESCRIPTION both hold "description", and PARAM_TYPES and
     * PARAM_POI_TYPES both hold "types". Each pair is one key under two names.
     */
    public static final String PARAM_DESCRIPTION = "description";
    public static final String PARAM_UUID = "uuid";
    public static final String PARAM_CREDIT_CARDS_DETAILS = "credit_cards_details";
    public static final String PARAM_ACCOUNT = "account";
    public static final String PARAM_CURRENT_PASSWORD = "current_password";
    public static final String PARAM_CREDIT_CARD_DETAILS = "credit_card_details";
    public static final String PARAM_MAX_NUM_OF_CC = "max_number_of_credit_cards_per_rider";
    public static final String PARAM_SUBSCRIPTION_PURCHASE_OPTIONS = "subscription_purchase_options";
    public static final String PARAM_PAYMENT_EVENTS = "payment_events";
    public static final String PARAM_HEADING = "heading";
    public static final String PARAM_ID = "id";
    public static final String PARAM_ASK_TO_CHANGE_PASSWORD = "ask_to_change_password";
    public static final String PARAM_PAYMENT_METHOD_ID = "payment_method_id";
    public static final String PARAM_MY_IDENTITY = "my_identity";
    public static final String PARAM_FIRST_NAME = "first_name";
    public static final String PARAM_PROMO_CODE = "promo_code";
    public static final String PARAM_LAST_NAME = "last_name";
    public static final String PARAM_HEADING_AZIMUTH = "heading_azimuth";
    public static final String PARAM_RESULT = "result";
    public static final String PARAM_MASKED_PHONE = "masked_phone";
    public static final String PARAM_PHOTO_URL = "photo_url";
    /**
     * Keys ending in "_ts", such as pickup_ts, eta_ts, internal_eta_ts, issue_ts, start_ts,
     * expiry_ts and event_ts, name timestamps. Nothing in this class fixes their unit or time
     * zone; the key strings carry only the suffix.
     */
    public static final String PARAM_PICKUP_TS = "pickup_ts";
    public static final String PARAM_CALL_REQ_STATUS = "call_req_status";
    public static final String PARAM_COUNTRY_CODE = "country_code";
    public static final String PARAM_INTERNAL_ETA_TS = "internal_eta_ts";
    public static final String PARAM_KEY = "key";
    public static final String PARAM_RIDE_ID = "ride_id";
    public static final String PARAM_LOCATION = "location";
    public static final String PARAM_SEARCH_TERM = "search_term";
    public static final String PARAM_PRE_SELECTED = "pre_selected";
    public static final String PARAM_OPTION_BODY_NEW = "option_body_new";
    public static final String PARAM_ETA_TS = "eta_ts";
    /**
     * Holds "minor_version". PARAM_MAJOR_VERSION further down holds "major_version", and both are
     * separate from PARAM_API_VERSION ("api_version") and PARAM_CLIENT_VERSION ("client_version").
     */
    public static final String PARAM_MINOR_VERSION = "minor_version";
    public static final String PARAM_CUSTOM_CENTS_AMOUNT = "custom_cents_amount";
    public static final String PARAM_PARTIAL_MATCH = "partial_match";
    public static final String PARAM_CARDHOLDER_NAME = "cardholder_name";
    public static final String PARAM_CARD_FOUR_DIGITS = "card_four_digits";
    public static final String PARAM_PRICING_TYPE = "pricing_type";
    public static final String PARAM_CITY_INFO = "city_info";
    public static final String PARAM_CITY_MAX_PT = "city_max_pt";
    public static final String PARAM_PERSONA_TYPE = "persona_type";
    public static final String PARAM_AMOUNT_TO_PAY_IN_CENTS = "amount_to_pay_in_cents";
    public static final String PARAM_OPTIONS = "options";
    public static final String PARAM_CITY_MIN_PT = "city_min_pt";
    public static final String PARAM_IS_CANCELED = "is_canceled";
    public static final String PARAM_BACK_BUTTON_TITLE = "back_button_title";
    public static final String PARAM_BODY = "body";
    public static final String PARAM_BOOKING_COST_HEADER = "booking_cost_header";
    public static final String PARAM_FIRST_EXTRA_PRICE_MULTIPLIER = "first_extra_price_multiplier";
    public static final String PARAM_CATEGORY_ID = "category_id";
    public static final String PARAM_CLIENT_DETAILS = "client_details";
    public static final String PARAM_RIDER_INFO = "rider_info";
    public static final String PARAM_EXECUTE_ACTION = "execute_action";
    public static final String PARAM_VAN_INFO = "van_info";
    public static final String PARAM_RIDE_REQUEST = "ride_request";
    public static final String PARAM_LABEL = "label";
    /**
     * PARAM_TYPE and PARAM_POI_TYPE both hold the singular "type". PARAM_TYPES and PARAM_POI_TYPES
     * hold the plural "types", and the one-letter difference makes them distinct keys.
     */
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_VOUCHER_CODE = "voucher_code";
    public static final String PARAM_LAST_FOUR_DIGITS = "last_four_digits";
    public static final String PARAM_PRICING_SCHEME = "pricing_scheme";
    public static final String PARAM_SHORT_NAME = "short_name";
    /**
     * "lng" pairs with PARAM_LAT's "lat" as the short coordinate keys, the spelling Google
     * Geocoding and Directions responses use inside a location object. PARAM_LATITUDE and
     * PARAM_LONGITUDE spell the long forms as separate keys, which the Roads service uses.
     * PARAM_LATLNG holds the single combined key "latlng".
     */
    public static final String PARAM_LNG = "lng";
    public static final String PARAM_PERSONA_ID = "persona_id";
    public static final String PARAM_PHONE = "phone";
    public static final String PARAM_POINTS = "points";
    public static final String PARAM_UPDATED_PERSONA = "updated_persona";
    public static final String PARAM_TO = "to";
    public static final String PARAM_ACTION_PARAMETERS = "action_parameters";
    public static final String PARAM_FEE_EXPLANATION = "fee_explanation";
    public static final String PARAM_NEW_PAYMENT_METHOD = "new_payment_method";
    public static final String PARAM_BACKGROUND_COLOR = "background_color";
    public static final String PARAM_CLIENT_VERSION = "client_version";
    public static final String PARAM_FULL_ADDRESS_AND_BUSINESS = "full_address_and_business";
    public static final String PARAM_AMOUNT = "amount";
    public static final String PARAM_API_VERSION = "api_version";
    public static final String PARAM_WARNING_TITLE = "warning_title";
    public static final String PARAM_ACTIVATION_CODE = "activation_code";
    /**
     * The key is singular, "last_event_ts", although the constant name has "EVENTS".
     */
    public static final String PARAM_LAST_EVENTS_TS = "last_event_ts";
    public static final String PARAM_PRICE_CHANGE_CENTS = "price_change_cents";
    public static final String PARAM_TIME_TO_CLIFF = "time_to_cliff";
    public static final String PARAM_AVAILABLE_PAYMENT_METHODS = "available_payment_methods";
    public static final String PARAM_INPUT = "input";
    public static final String PARAM_DEFAULT_PAYMENT_METHOD_ID = "default_payment_method_id";
    public static final String PARAM_NEW_CREDIT_CARD = "new_credit_card";
    public static final String PARAM_COUNTRY_ISO_CODE = "country_iso_code";
    public static final String PARAM_PAYMENT_METHOD_NAME = "payment_method_name";
    public static final String PARAM_WHITELIST_TYPE = "whitelist_type";
    public static final String PARAM_EVENT_DESCRIPTION = "event_description";
    public static final String PARAM_ISSUE_TS = "issue_ts";
    public static final String PARAM_MESSAGE_NEW = "message_new";
    public static final String PARAM_ANNOUNCEMENT = "announcement";
    public static final String PARAM_EXPENSE_CODE = "expense_code";
    public static final String PARAM_PRESCHEDULED_RIDES_COUNT = "prescheduled_rides_count";
    /**
     * PARAM_TITLE and PARAM_DRIVER_STATE_TITLE both hold "title", and PARAM_STATE and
     * PARAM_DRIVER_STATE_TYPE both hold "state". A key read from JSON cannot show which of the two
     * constants it was written with.
     */
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_IS_SERVICE_ACTIVE = "is_service_active";
    public static final String PARAM_RIDE_COST_STR = "ride_cost_str";
    public static final String PARAM_RIDE_COST = "ride_cost";
    public static final String PARAM_CREDIT_AMOUNT_STR = "credit_amount_str";
    public static final String PARAM_ACTIONS = "actions";
    public static final String PARAM_DIRECT_AMOUNT_STR = "direct_amount_str";
    public static final String PARAM_TRIP_FEATURE_TOGGLES = "trip_feature_toggles";
    public static final String PARAM_MAJOR_VERSION = "major_version";
    public static final String PARAM_WAY_OF_COMMUNICATION = "way_of_communication";
    public static final String PARAM_CREDIT_AMOUNT = "credit_amount";
    public static final String PARAM_DEFAULT_CREDIT_CARD_ID = "default_credit_card_id";
    public static final String PARAM_NONCE = "nonce";
    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_RIDER_PROFILE = "rider_profile";
    public static final String PARAM_MODE = "mode";
    public static final String PARAM_TERM_DAYS = "term_days";
    public static final String PARAM_SENSOR = "sensor";
    public static final String PARAM_CREDIT_BALANCE = "credit_balance";
    public static final String PARAM_CLIENT_TOKEN = "client_token";
    public static final String PARAM_FREE_TEXT_PROMPT = "free_text_prompt";
    public static final String PARAM_BASE_PRICE_MESSAGE = "base_price_message";
    public static final String PARAM_POLYLINE = "polyline";
    public static final String PARAM_TAX_MESSAGE = "tax_message";
    public static final String PARAM_PROPOSALS = "proposals";
    public static final String PARAM_EVENT_TYPE = "event_type";
    public static final String PARAM_IS_DEFAULT = "is_default";
    public static final String PARAM_TEXT = "text";
    public static final String PARAM_EXTRA_PRICE = "extra_price";
    public static final String PARAM_EXTRA_RIDER_PRICE = "extra_rider_price";
    /**
     * The key is plural, "promo_codes_info", while the constant name is singular. PARAM_PROMO_CODE
     * holds "promo_code".
     */
    public static final String PARAM_PROMO_CODE_INFO = "promo_codes_info";
    public static final String PARAM_DESTINATION_BLOCKED_ERROR = "destination_blocked_error";
    public static final String PARAM_EXTRA_RIDER_MESSAGE = "extra_rider_message";
    public static final String PARAM_TOLL_HEADER = "toll_header";
    public static final String PARAM_TOLL_MESSAGE = "toll_message";
    /**
     * The key reads "van_description_first_str", spelled differently from the constant name. A
     * search by key string has to use the key as written. Its partner on the next line is
     * "van_description_second_str".
     */
    public static final String PARAM_VAN_DESCRIPTION_FIRTS_STR = "van_description_first_str";
    public static final String PARAM_VAN_DESCRIPTION_SECOND_STR = "van_description_second_str";
    public static final String PARAM_VAN_NAME = "van_name";
    public static final String PARAM_VAN_ID = "van_id";
    public static final String PARAM_VAN_VISUAL_ID = "van_visual_id";
    public static final String PARAM_VAN_MODEL = "van_model";
    public static final String PARAM_VAN_LICENSE_PLATE = "van_license_plate";
    public static final String PARAM_VAN_TYPE = "van_type";
    public static final String PARAM_VAN_IDENTIFIER = "van_identifier";
    public static final String PARAM_LATITUDE = "latitude";
    public static final String PARAM_LONGITUDE = "longitude";
    public static final String PARAM_DRIVER_NAME = "driver_name";
    public static final String PARAM_DRIVER_INFO = "driver_info";
    public static final String PARAM_DRIVER_PHOTO_URL = "driver_photo_url";
    public static final String PARAM_DRIVER_RATING = "driver_rating";
    public static final String PARAM_DO_ETA_TEXTS = "dropoff_eta_texts";
    public static final String PARAM_IS_DO_ETA_PREDICTED_BY_ALGO = "is_do_eta_predicted_by_algo";
    public static final String PARAM_DRIVER_PHONE_NUMBER = "driver_phone_number";
    public static final String PARAM_DO_ETA_INFO = "dropoff_eta_info";
    public static final String PARAM_POLYGONS_LIST = "polygons_list";
    public static final String PARAM_MERGED_POLYGONS = "merged_polygons";
    public static final String PARAM_IS_CUSTOM = "is_custom";
    public static final String PARAM_INCLUDES_TAX = "includes_tax";
    public static final String PARAM_SHOW_GSV_IN_BOARDING_PASS = "show_gsv_in_boarding_pass";
    public static final String PARAM_OPENING_TIMESLOT_TS = "opening_timeslot_ts";
    public static final String PARAM_MAX_ALLOWED_PASSENGERS_COUNT = "max_allowed_passengers_count";
    public static final String PARAM_FAILED = "failed";
    public static final String PARAM_DESCRIPTION_PREFIX = "description_prefix";
    public static final String PARAM_UPDATED_RIDER_PROFILE = "updated_rider_profile";
    public static final String PARAM_DIRECT_AMOUNT = "direct_amount";
    public static final String PARAM_SUCCESS = "success";
    public static final String PARAM_PRIVACY_POLICY_LINK = "privacy_policy_link";
    public static final String PARAM_LABEL_IDS = "label_ids";
    public static final String PARAM_LABELS = "labels";
    public static final String PARAM_POLYGON_ID = "polygon_id";
    public static final String PARAM_CITY_NAME = "city_name";
    public static final String PARAM_CATEGORY_LABEL = "category_label";
    public static final String PARAM_POLYGONS = "polygons";
    public static final String PARAM_WALKING_DISTANCE_IN_METERS = "walking_distance_in_meters";
    public static final String PARAM_TYPES = "types";
    public static final String PARAM_PAYMENT_METHOD_TYPE = "payment_method_type";
    /**
     * Holds "e164Format", a camelCase key among snake_case ones, so a naming rule that turns Java
     * fields into snake_case would not produce it. E.164 is the international phone number format
     * that starts with a plus sign and a country code.
     */
    public static final String PARAM_E164FORMAT = "e164Format";
    public static final String PARAM_RIDE_RATING = "ride_rating";
    public static final String PARAM_EXPIRATION_TERM = "expiration_term";
    public static final String PARAM_PRESCHEDULED_RIDE_ID = "prescheduled_ride_id";
    public static final String PARAM_STATE = "state";
    public static final String PARAM_ETA_DESCRIPTION = "eta_description";
    public static final String PARAM_ZOOM_TIME_IN_SECONDS = "zoom_time_in_seconds";
    public static final String PARAM_LINE_ID = "line_id";
    public static final String PARAM_NUMBER_OF_EVENTS = "number_of_events";
    /**
     * The Roads reply has the shape {"snappedPoints": [{"location": {"latitude": ..., "longitude":
     * ...}, "originalIndex": 0, "placeId": "..."}]}. The long coordinate keys there match
     * PARAM_LATITUDE and PARAM_LONGITUDE, not PARAM_LAT and PARAM_LNG. An originalIndex of 0 ties
     * a snapped point to the first point sent in the path parameter.
     */
    public static final String PARAM_SNAPPED_POINTS = "snappedPoints";
    public static final String PARAM_ADDRESS = "address";
    public static final String PARAM_FLAT_TIP_AMOUNT_CENTS = "flat_tip_amount_cents";
    public static final String PARAM_LAT = "lat";
    public static final String PARAM_LATLNG = "latlng";
    public static final String PARAM_POLYGON_SETTINGS = "polygon_settings";
    public static final String PARAM_SHOW_METHOD = "show_method";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_SUMMARY = "summary";
    public static final String PARAM_TITLE_COLOR = "title_color";
    /**
     * PARAM_CURRENCY and PARAM_OPTION_CURRENCY both hold "currency". Both are separate from
     * PARAM_CURRENCY_CODE, which holds "currency_code".
     */
    public static final String PARAM_CURRENCY = "currency";
    public static final String PARAM_NO_SHOW_MESSAGE = "no_show_message";
    public static final String PARAM_DESCRIPTION_LABEL = "description_label";
    public static final String PARAM_BOARDING_CODE = "boarding_code";
    public static final String PARAM_SHOW_DRIVER_INFO_IN_WAIT_FOR_RIDE = "show_driver_info_in_wait_for_ride";
    public static final String PARAM_EXCLUDED_ORIGIN_POLYGON_IDS = "excluded_origin_polygon_ids";
    public static final String PARAM_IS_COMMUTER_BENEFITS = "is_commuter_benefits";
    public static final String PARAM_ILLEGAL_PHONE = "illegal_phone";
    public static final String PARAM_DRIVER_STATE = "driver_state";
    public static final String PARAM_TAX = "tax";
    public static final String PARAM_SECOND_EXTRA_PRICE_MULTIPLIER = "second_extra_price_multiplier";
    public static final String PARAM_BOOKING_FEE = "booking_fee";
    public static final String PARAM_COMMENTS = "comments";
    public static final String PARAM_FLEX_PROPOSAL = "flex_proposal";
    /**
     * These strings match fields of Google Places autocomplete predictions. A reply holds a
     * "predictions" array (PARAM_PREDICTIONS), and each entry carries description, place_id and
     * types.
     */
    public static final String PARAM_POI_TYPES = "types";
    public static final String PARAM_POI_DESCRIPTION = "description";
    public static final String PARAM_APP_URL = "app_url";
    public static final String PARAM_NICKNAME = "nickname";
    public static final String PARAM_PERSON_NAME = "person_name";
    public static final String PARAM_PROPOSAL_ID = "proposal_id";
    public static final String PARAM_NOTE_HINT = "note_hint";
    public static final String PARAM_SERVER_PROVIDER = "server_provider";
    public static final String PARAM_SECONDS_TO_NO_SHOW = "seconds_to_no_show";
    public static final String PARAM_BOTTOM_IMAGE_ID = "bottom_image_id";
    public static final String PARAM_MENU_NAME = "menu_name";
    public static final String PARAM_IS_HIGHWAY = "is_highway";
    public static final String PARAM_PHOTO_BLOB = "photo_blob";
    public static final String PARAM_VERIFICATION_CODE = "verification_code";
    public static final String PARAM_CODE_HINT = "code_hint";
    public static final String PARAM_PICKUP = "pickup";
    public static final String PARAM_DROPOFF = "dropoff";
    public static final String PARAM_CANCEL_ALL = "cancel_all";
    public static final String PARAM_EDIT_ALL = "edit_all";
    public static final String PARAM_TIMESTAMP = "timestamp";
    public static final String PARAM_SUB_HEADER = "sub_header";
    public static final String PARAM_MANUAL_TIPPING_OBJECT = "manual_tipping_object";
    public static final String PARAM_WAIVE_SURCHARGE_THRESHOLD = "waive_surcharge_threshold";
    public static final String PARAM_TIPPING_OPTIONS = "tipping_options";
    public static final String PARAM_LEGS = "legs";
    public static final String PARAM_WAIVED = "waived";
    public static final String PARAM_WALKING_DISTANCE_DESCRIPTION = "walking_distance_description";
    public static final String PARAM_CANCELLATION = "cancellation";
    public static final String PARAM_PROPOSAL_TYPE = "proposal_type";
    /**
     * The stop keys mostly drop the STOP_ prefix in their strings: PARAM_STOP_POINTS is "stops",
     * PARAM_STOP_PICKUPS is "pickups", PARAM_STOP_DROPOFFS is "dropoffs", PARAM_STOP_TASK_ID is
     * "task_id" and PARAM_STOP_NUM_PASSENGERS is "n_passengers". PARAM_STOP_LOCATION
     * ("stop_location") and PARAM_STOP_POINT_ID ("stop_point_id") keep it.
     */
    public static final String PARAM_STOP_POINTS = "stops";
    public static final String PARAM_END_LOCATION = "end_location";
    public static final String PARAM_START_ADDRESS = "start_address";
    public static final String PARAM_START_LOCATION = "start_location";
    public static final String PARAM_GREATER_AREA_POLYGON = "greater_area_polygon";
    public static final String PARAM_STEPS = "steps";
    public static final String PARAM_DROPOFF_STATION_ID = "dropoff_station_id";
    public static final String PARAM_TOTAL_PRICE = "total_price";
    public static final String PARAM_PICKUP_STATION_ID = "pickup_station_id";
    public static final String PARAM_POLYGON_GLOBAL_SETTINGS = "polygon_global_settings";
    /**
     * The key is "share_message", spelled differently from the constant name.
     */
    public static final String PARAM_SHARE_MASSAGE = "share_message";
    public static final String PARAM_ROUTES = "routes";
    public static final String PARAM_IS_MANUALLY_SELECTED = "is_manually_selected";
    /**
     * Holds the plural "address_components", the field Google Geocoding and Place Details results
     * carry. Each entry in it has long_name, short_name and types, spelled here by
     * PARAM_LONG_NAME, PARAM_SHORT_NAME and PARAM_TYPES.
     */
    public static final String PARAM_ADDRESS_COMPONENT = "address_components";
    public static final String PARAM_DETAILS = "details";
    public static final String PARAM_COMMUTER_BENEFIT_BINS = "commuter_benefits_bins";
    public static final String PARAM_BOARDING_PASS = "boarding_pass";
    public static final String PARAM_RIDE_DETAILS = "ride_details";
    public static final String PARAM_POP_UP_DISPLAY = "pop_up_display";
    public static final String PARAM_POP_UP_TEXT = "pop_up_text";
    public static final String PARAM_IS_AIRPORT = "is_airport";
    public static final String PARAM_RIDE_SUPPLIER = "ride_supplier";
    public static final String PARAM_STOP_DROPOFFS = "dropoffs";
    public static final String PARAM_STOP_POINT_ID = "stop_point_id";
    public static final String PARAM_FORCE_TO_UPDATE_CREDIT_CARD = "force_to_update_credit_card";
    public static final String PARAM_PUBLIC_TRANSPORT_INFO = "public_transport_info";
    /**
     * The key is "ride_occurrence_descriptor", spelled differently from the constant name.
     */
    public static final String PARAM_RIDE_OCCURENCE_DESCRIPTOR = "ride_occurrence_descriptor";
    public static final String PARAM_PRESCHEDULED_RECURRING_SERIES_DETAILS = "prescheduled_recurring_series_details";
    public static final String PARAM_POST_RIDE = "post_ride";
    public static final String PARAM_PROPOSAL_INFO_TEXT = "proposal_info_text";
    public static final String PARAM_REFERRAL_CODE = "referral_code";
    public static final String PARAM_PLACE_OF_BUSINESS = "place_of_business";
    public static final String PARAM_PRESCHEDULED_RIDE_DETAILS = "prescheduled_ride_details";
    public static final String PARAM_TEXT_FOR_PRICING_CHANGE = "text_for_pricing_change";
    /**
     * Holds "sub_title" with an underscore, while PARAM_SUBTITLE holds "subtitle" without one.
     * These are two distinct keys, so reading one where the other was written finds no such field.
     * PARAM_SUB_HEADER uses the underscore form, "sub_header".
     */
    public static final String PARAM_DRIVER_STATE_SUBTITLE = "sub_title";
    public static final String PARAM_DRIVER_STATE_TITLE = "title";
    public static final String PARAM_DRIVER_STATE_TYPE = "state";
    public static final String PARAM_CAPACITY = "capacity";
    public static final String PARAM_EXPENSE_NOTE = "expense_note";
    public static final String PARAM_TIME_TO_COMPLETION = "time_to_completion";
    public static final String PARAM_WHOS_ASKING = "whos_asking";
    public static final String PARAM_OPTION_CURRENCY = "currency";
    public static final String PARAM_OPTION_EXPLANATION = "option_explanation";
    public static final String PARAM_OPTION_EXPLANATION_NEW = "option_explanation_new";
    public static final String PARAM_ACCT_TYPE = "acct_type";
    public static final String PARAM_OPTION_BODY = "option_body";
    public static final String PARAM_CITY_CENTER = "city_center";
    public static final String PARAM_SERVICE_INACTIVE_ERROR_HEADER = "service_inactive_error_header";
    public static final String PARAM_SPREAD_THE_LOVE_HEADER = "spread_the_love_header";
    public static final String PARAM_NO_AVAILABLE_DRIVER_MESSAGE = "no_available_driver_message";
    public static final String PARAM_SPREAD_THE_LOVE_SUB_HEADER = "spread_the_love_sub_header";
    public static final String PARAM_INTERSECTION_NAME = "intersection_name";
    public static final String PARAM_SERVICE_INACTIVE_ERROR_BODY = "service_inactive_error_body";
    public static final String PARAM_ACTION_BUTTON_TITLE = "action_button_title";
    public static final String PARAM_RIDE_SUMMARY = "ride_summary";
    public static final String PARAM_RIDER_SERVICE_FLAG = "rider_service_flag";
    public static final String PARAM_GSV_HEADING = "gsv_heading";
    public static final String PARAM_POI_POINTS_OF_INTEREST = "points_of_interest";
    public static final String PARAM_CONTACT = "contact";
    public static final String PARAM_SENSITIVE_DATA = "sensitive_data";
    public static final String PARAM_LOCATION_ENABLED = "location_enabled";
    public static final String PARAM_IS_BACKGROUND = "is_background";
    public static final String PARAM_PRESCHEDULED_RECURRING_SERIES_TYPES = "prescheduled_recurring_series_types";
    public static final String PARAM_PRESCHEDULED_RECURRING_SERIES = "prescheduled_recurring_series";
    public static final String PARAM_PRESCHEDULED_RIDE = "prescheduled_ride";
    public static final String PARAM_POST_SET_PICKUP = "post_set_pickup";
    public static final String PARAM_PRESCHEDULED_RIDES = "prescheduled_rides";
    public static final String PARAM_CONTACT_US = "contact_us";
    public static final String PARAM_STOP_PICKUPS = "pickups";
    public static final String PARAM_DEVICE_NAME = "device_name";
    public static final String PARAM_DEVICE_MODEL = "device_model";
    public static final String PARAM_DEVICE_ID = "device_id";
    public static final String PARAM_CLIENT_OS_VERSION = "client_os_version";
    public static final String PARAM_CLIENT_OS = "client_os";
    public static final String PARAM_CLIENT_TYPE = "client_type";
    public static final String PARAM_DESTINATION = "destination";
    public static final String PARAM_HEX = "hex";
    public static final String PARAM_DRIVER_ID = "driver_id";
    public static final String PARAM_CORNER = "corner";
    public static final String PARAM_SHOW_POI_IN_RIDE = "show_map_points_of_interest_in_ride";
    public static final String PARAM_SHOW_SHORTCUT_TO_LIVE_SUPPORT_IN_RIDE_SCREEN = "show_shortcut_to_live_support_in_ride_screen";
    public static final String PARAM_SHOW_ADDITIONAL_ACTIONS_IN_LIVE_SUPPORT = "show_additional_actions_in_live_support";
    public static final String PARAM_SHOW_SHORTCUT_TO_LIVE_SUPPORT_IN_WAIT_FOR_RIDE_SCREEN = "show_shortcut_to_live_support_in_wait_for_ride_screen";
    public static final String PARAM_INTERPOLATE = "interpolate";
    public static final String PARAM_ELEVATION = "elevation";
    public static final String PARAM_SHOW_POI_OVERLAY_ON_RIDER_MAP = "show_internal_poi_overlay_on_rider_map";
    public static final String PARAM_EXPIRY_TS = "expiry_ts";
    public static final String PARAM_TIPPING_PARAMS = "tipping_params";
    /**
     * The key uses a digit, "is_2nd_proposal". PARAM_SECOND_PROPOSAL_SUPPORT spells the word out,
     * as "second_proposal_support".
     */
    public static final String PARAM_IS_SECOND_PROPOSAL = "is_2nd_proposal";
    public static final String PARAM_SUPPORT_EMAIL = "support_email";
    public static final String PARAM_START_TS = "start_ts";
    public static final String PARAM_POPUP_HEADER = "popup_header";
    public static final String PARAM_POPUP_MESSAGE = "popup_message";
    public static final String PARAM_SHORT_DESCRIPTION = "short_description";
    public static final String PARAM_RIDE_CATEGORY_LABEL = "ride_category_label";
    public static final String PARAM_DROPOFF_COLOR = "dropoff_color";
    /**
     * Holds the singular "route". PARAM_ROUTES holds "routes", and PARAM_ROUTE_IDENTIFIER holds
     * "route_identifier".
     */
    public static final String PARAM_ROUTE_POINTS = "route";
    public static final String PARAM_END_DATE_TIMESTAMP = "end_date_timestamp";
    public static final String PARAM_LOCATION_DATA = "location_data";
    public static final String PARAM_ACTION_VIEW_TYPE = "action_view_type";
    public static final String PARAM_ACTION_VIEW_TITLE = "action_view_title";
    public static final String PARAM_SUPPORT_VIA_PRIVATE = "support_via_private";
    public static final String PARAM_TOTAL = "total";
    public static final String PARAM_IS_SHARED_TAXI_BETA = "is_shared_taxi_beta";
    /**
     * The keys from PARAM_SUPPORT_SHARED_TAXI down to PARAM_SUPPORT_SUBSCRIPTION_EVENTS share the
     * "support_" prefix with PARAM_SUPPORT_VIA_PRIVATE above them. PARAM_SUPPORT_EMAIL and
     * PARAM_SUPPORT_ANNOUNCEMENT also start with "support_" but sit apart from this run.
     */
    public static final String PARAM_SUPPORT_SHARED_TAXI = "support_shared_taxi";
    public static final String PARAM_SUPPORT_MANDATORY_EXPENSE = "support_mandatory_expense";
    public static final String PARAM_SUPPORT_FLEX = "support_flex";
    public static final String PARAM_SUPPORT_VIA_EXPRESS = "support_via_express";
    public static final String PARAM_SUPPORT_MANUAL_SELECTION = "support_manual_selection";
    public static final String PARAM_SUPPORT_MULTIPLE_PROPOSALS = "support_multiple_proposals";
    public static final String PARAM_SUPPORT_SUBSCRIPTION_EVENTS = "support_subscription_events";
    /**
     * The polygon id keys keep their abbreviations in the strings too: "excluded_dest_polygon_ids"
     * and "allowed_dest_polygon_ids" shorten destination, while "excluded_origin_polygon_ids"
     * spells origin in full.
     */
    public static final String PARAM_EXCLUDED_DEST_POLYGON_IDS = "excluded_dest_polygon_ids";
    public static final String PARAM_CONFIG_STRINGS = "config_strings";
    public static final String PARAM_EXPENSE_CODE_DETAILS = "expense_code_details";
    public static final String PARAM_PROPOSAL = "proposal";
    public static final String PARAM_EXPENSE_CODE_TYPE = "expense_code_type";
    public static final String PARAM_PAGE_HEADER = "page_header";
    public static final String PARAM_PAGE_SUB_HEADER = "page_sub_header";
    public static final String PARAM_EVENT_TS = "event_ts";
    public static final String PARAM_FREE_TEXT_TITLE = "free_text_title";
    public static final String PARAM_FREE_TEXT_PLACEHOLDER = "free_text_placeholder";
    public static final String PARAM_SUPPORT_ANNOUNCEMENT = "support_announcement";
    public static final String PARAM_HELP_CENTER_URL = "help_center_url";
    public static final String PARAM_FAQ_LINK = "faq_link";
    public static final String PARAM_TIME_TO_EXPIRY = "time_to_expiry";
    public static final String PARAM_SHOULD_SHOW_BOOKING_CONFIRMATION = "should_show_booking_confirmation";
    public static final String PARAM_SHOW_ONCE = "show_once";
    public static final String PARAM_NEW_PASSWORD = "new_password";
    public static final String PARAM_SUBTITLE = "subtitle";
    public static final String PARAM_URL = "url";
    public static final String PARAM_SUBTEXT = "subtext";
    public static final String PARAM_PRICE_CHANGE_MESSAGE = "price_change_message";
    public static final String PARAM_REFERRAL_DETAILS = "referral_details";
    public static final String PARAM_PRICE_CHANGE = "price_change";
    public static final String PARAM_PENDING_RIDE_STATUS = "pending_ride_status";
    public static final String PARAM_PRICE_CHANGE_TYPE = "price_change_type";
    public static final String PARAM_REFERRER_FIRST_NAME = "referrer_first_name";
    public static final String PARAM_BASE_PRICE = "base_price";
    public static final String PARAM_REFEREE_FIRST_NAME = "referee_first_name";
    public static final String PARAM_HEADER_IMAGE_URL = "header_image_url";
    public static final String PARAM_BASE_PRICE_CENTS = "base_price_cents";
    public static final String PARAM_ETA_DESCRIPTION_LIST = "eta_description_list";

    /**
     * From here to PARAM_WAV_WEB_LINK the constants are in ASCII order by name, with "_" after
     * letters. So PARAM_CANCELLATION_FEE_STR precedes PARAM_CAN_ADD_NEW_PERSONA, and
     * PARAM_ORIGINAL_INDEX precedes PARAM_ORIGIN_ADDRESS. The key list above this block has no
     * such order, so finding a key means searching both.
     */
    public static final String PARAM_ABOVE_CC_TEXT = "above_cc_text";
    public static final String PARAM_ACCEPT_PROPOSAL_MESSAGE = "accept_proposal_message";
    public static final String PARAM_ACTIVATED = "activated";
    public static final String PARAM_ALLOWED_DEST_POLYGON_IDS = "allowed_dest_polygon_ids";
    public static final String PARAM_APP_COMMAND = "app_commands";
    public static final String PARAM_ASK_TO_UPGRADE_CLIENT = "ask_to_upgrade_client";
    public static final String PARAM_AUTO_RENEW = "auto_renew";
    public static final String PARAM_AVAILABLE_PAYMENT_METHODS_DETAILS = "available_payment_methods_details";
    /**
     * The key is "client_battery_level", with a "client_" prefix the constant name lacks. It
     * matches other client keys such as client_os, client_ts and client_state.
     */
    public static final String PARAM_BATTERY_LEVEL = "client_battery_level";
    public static final String PARAM_BELOW_CC_TEXT = "below_cc_text";
    public static final String PARAM_BILLING_ZIP = "billing_zip";
    public static final String PARAM_BOUNDS = "bounds";
    public static final String PARAM_BT_PUBLIC_KEY = "bt_public_key";
    public static final String PARAM_BUY_MORE_CREDIT_STR = "buy_more_credit_str";
    public static final String PARAM_CANCELLATION_FEE = "cancellation_fee";
    public static final String PARAM_CANCELLATION_FEE_STR = "cancellation_fee_str";
    public static final String PARAM_CAN_ADD_NEW_PERSONA = "can_add_new_persona";
    public static final String PARAM_CAN_OVERRIDE_SUSPICIOUS_EMAIL = "can_override_suspicious_emails";
    public static final String PARAM_CARD_DETAILS = "card_details";
    public static final String PARAM_CHOSEN_AMOUNT = "chosen_amount";
    public static final String PARAM_CHOSEN_INDEX = "chosen_index";
    public static final String PARAM_CLIENT_SPEC = "client_spec";
    public static final String PARAM_COLOR = "color";
    public static final String PARAM_CORNER_SHORT_DESCRIPTION = "corner_short_description";
    public static final String PARAM_CREDIT_CARD = "credit_card";
    public static final String PARAM_CURRENT_LOCATION = "current_location";
    public static final String PARAM_DEFAULT_PAYMENT_ID = "default_payment_id";
    public static final String PARAM_DESTINATION_ADDRESS = "destination_address";
    /**
     * The key "meters_before_stop_notify" states its unit, meters, which the constant name does
     * not. For example, a value of 200 under it is a distance of 200 meters.
     */
    public static final String PARAM_DISTANCE_TO_NOTIFY = "meters_before_stop_notify";
    public static final String PARAM_ELEVATION_ACCURACY = "elevation_accuracy";
    public static final String PARAM_END_RIDE_FEEDBACK_MESSAGE = "end_ride_feedback_message";
    public static final String PARAM_FEEDBACK = "feedback";
    public static final String PARAM_FEEDBACK_INFO = "feedback_info";
    public static final String PARAM_FEEDBACK_RESPONSE_TEXT = "feedback_response_text";
    public static final String PARAM_FEEDBACK_RIDE = "feedback_ride";
    public static final String PARAM_FORMATTED_ADDRESS = "formatted_address";
    public static final String PARAM_GSV_LAT = "gsv_lat";
    public static final String PARAM_GSV_LNG = "gsv_lng";
    public static final String PARAM_ICON_COLOR = "icon_color";
    public static final String PARAM_ICON_ID = "icon_id";
    public static final String PARAM_INNER_RADIUS = "inner_radius";
    public static final String PARAM_IS_NEW = "is_new";
    public static final String PARAM_IS_RECURRING_PRESCHEDULE_ACTIVE = "is_recurring_preschedule_active";
    public static final String PARAM_IS_WAV_CODE = "is_wav_code";
    public static final String PARAM_IS_WAV_PRIVATE = "is_wav_private";
    public static final String PARAM_IS_WAV_REQUIRED = "is_wav_required";
    public static final String PARAM_LAST_COMPLETED_RIDE_TS = "last_completed_ride_ts";
    public static final String PARAM_LICENSE_NUMBER = "license_number";
    public static final String PARAM_LINKS = "links";
    public static final String PARAM_LIST_ITEM_TITLE = "list_item_title";
    public static final String PARAM_LOCATIONS = "locations";
    public static final String PARAM_LONG_ETA_DIFF_MSG = "long_eta_diff_msg";
    public static final String PARAM_LONG_NAME = "long_name";
    public static final String PARAM_MARKETING_EMAIL_ENABLED = "marketing_email_enabled";
    public static final String PARAM_MARKETING_EMAIL_TEXT = "marketing_email_text";
    public static final String PARAM_MESSAGE_FOR_WAV = "message_for_wav";
    public static final String PARAM_METER = "meter";
    public static final String PARAM_NEAR_END_POINT_TEXT = "near_end_point_text";
    public static final String PARAM_NEAR_START_POINT_TEXT = "near_start_point_text";
    public static final String PARAM_NEW_PERSONA_ID = "new_persona_id";
    /**
     * "northeast" and "southwest" are the corner names Google uses inside bounds and viewport
     * objects. Each corner is an object with lat and lng, so a viewport reads as {"northeast":
     * {"lat": ..., "lng": ...}, "southwest": {...}}.
     */
    public static final String PARAM_NORTHEAST = "northeast";
    public static final String PARAM_NUMBER = "number";
    /**
     * Holds "OK", the only upper-case string among these keys. It equals the status value Google
     * web services return on success, and an exact comparison means "ok" would not match.
     */
    public static final String PARAM_OK = "OK";
    public static final String PARAM_ORIGIN = "origin";
    public static final String PARAM_ORIGINAL_INDEX = "originalIndex";
    public static final String PARAM_ORIGIN_ADDRESS = "origin_address";
    public static final String PARAM_OUTER_RADIUS = "outer_radius";
    public static final String PARAM_PANO_ID = "pano_id";
    public static final String PARAM_PAYMENT_METHOD_DETAILS = "payment_method_details";
    public static final String PARAM_PERSONAL_METER = "personal_meter";
    public static final String PARAM_PERSONAL_METER_INFO = "personal_meter_info";
    public static final String PARAM_PERSONAS = "personas";
    public static final String PARAM_PHONE_DETAILS = "phone_details";
    public static final String PARAM_PLATE_NUMBER = "plate_number";
    public static final String PARAM_PLATE_NUMBER_STR = "plate_number_str";
    public static final String PARAM_POI_TYPE = "type";
    public static final String PARAM_PREDICTIONS = "predictions";
    public static final String PARAM_PRESCHEDULED_RECURRING_SERIES_RIDE = "prescheduled_recurring_series_ride";
    public static final String PARAM_PRESCHEDULED_RECURRING_SERIES_RIDES = "prescheduled_recurring_series_rides";
    public static final String PARAM_PRESCHEDULED_RECURRING_SERIES_RIDE_DETAILS = "prescheduled_recurring_series_ride_details";
    public static final String PARAM_PRICING_POPUP = "pricing_popup";
    public static final String PARAM_PRICING_SCHEME_ID = "pricing_scheme_id";
    public static final String PARAM_PURCHASE_OPTION_ID = "purchase_option_id";
    public static final String PARAM_RADIUS = "radius";
    public static final String PARAM_RECURRING_SERIES_TYPE = "recurring_series_type";
    public static final String PARAM_REQUESTED_RIDE_DETAILS = "requested_ride_details";
    public static final String PARAM_RESEND_TITLE = "resend_title";
    public static final String PARAM_RIDER_ID = "rider_id";
    public static final String PARAM_RIDE_INFO = "ride_info";
    public static final String PARAM_SANDBOX = "sandbox";
    public static final String PARAM_SECOND_PROPOSAL_SUPPORT = "second_proposal_support";
    public static final String PARAM_SENSOR_LOCATION = "sensor_location";
    public static final String PARAM_SHORT_EXPIRATION_TERM = "short_expiration_term";
    public static final String PARAM_SHOULD_VERIFY_PHONE = "should_verify_phone";
    public static final String PARAM_SHOULD_VERIFY_PHONE_ON_EDIT = "should_verify_phone_on_edit";
    public static final String PARAM_SHOW_MASKED_NUMBER = "show_masked_number";
    public static final String PARAM_SHOW_NOTIFICATIONS_CENTER = "show_notification_center";
    public static final String PARAM_SHOW_TIPPING = "show_tipping";
    public static final String PARAM_SKIP_SET_PICKUP = "skip_set_pickup";
    /**
     * Holds the camelCase "placeId" from Roads replies. Compare PARAM_PLACE_ID ("place_id") and
     * PARAM_GOOGLE_PLACE_ID ("placeid"): these three spellings are three different keys.
     */
    public static final String PARAM_SNAPPED_PLACE_ID = "placeId";
    public static final String PARAM_SOUTHWEST = "southwest";
    public static final String PARAM_SPEED = "speed";
    public static final String PARAM_STARS_DETAILS = "stars_details";
    public static final String PARAM_STOP_LOCATION = "stop_location";
    public static final String PARAM_STREET = "street";
    public static final String PARAM_SUBSCRIBE_MAILING_LIST = "subscribe_to_mailing_list";
    public static final String PARAM_THIRD_EXTRA_PRICE_MULTIPLIER = "third_extra_price_multiplier";
    public static final String PARAM_TIPPING_OBJECTS = "tipping_objects";
    public static final String PARAM_TOLL_ROAD_TEXT = "toll_road_text";
    /**
     * Holds a value for a field rather than a field name. PARAM_MODE ("mode") is the parameter
     * name under which a Google request that takes a travel mode would carry "driving".
     */
    public static final String PARAM_VALUE_MODE_DRIVING = "driving";
    /**
     * Sign-up and phone-edit checks have separate keys: "perform_sms_verification_on_signup" here,
     * and "perform_sms_verification_on_edit_phone_number" in PARAM_VERIFY_PHONE_ON_EDIT near the
     * end of the class. PARAM_SHOULD_VERIFY_PHONE and PARAM_SHOULD_VERIFY_PHONE_ON_EDIT are two
     * more keys on the same topic with different strings.
     */
    public static final String PARAM_VERIFY_PHONE_ON_SIGNUP = "perform_sms_verification_on_signup";
    public static final String PARAM_VIEWPORT = "viewport";
    public static final String PARAM_WAV_APP_LINK = "wav_app_link";
    public static final String PARAM_WAV_INFO = "wav_info";
    public static final String PARAM_WAV_MESSAGE = "wav_message";
    public static final String PARAM_WAV_MULTI_CITY_SUPPORT = "wav_multi_city_support";
    public static final String PARAM_WAV_TITLE = "wav_title";
    public static final String PARAM_WAV_WEB_LINK = "wav_web_link";

    /**
     * After the sorted block, keys again follow no particular order, up to the end of the class.
     */
    public static final String PARAM_PRESCHEDULED_RECURRING_SERIES_ID = "prescheduled_recurring_series_id";
    public static final String PARAM_END_ADDRESS = "end_address";
    public static final String PARAM_COST = "cost";
    public static final String PARAM_CURRENT_RIDE_DETAILS = "current_ride_details";
    public static final String PARAM_CREDIT_CARD_ID = "credit_card_id";
    public static final String PARAM_RESULTS = "results";
    public static final String PARAM_GEOMETRY = "geometry";
    public static final String PARAM_NEW_PERSONA = "new_persona";
    public static final String PARAM_CLIENT_STATE = "client_state";
    public static final String PARAM_BEARING = "bearing";
    public static final String PARAM_PATH = "path";
    public static final String PARAM_ALPHA = "alpha";
    public static final String PARAM_CLIENT_TS = "client_ts";
    public static final String PARAM_EXPLANATION = "explanation";
    public static final String PARAM_NAME = "name";
    /**
     * Holds "placeid", all lower case with no underscore, a spelling the Place Details endpoint in
     * PATH_GOOGLE_PLACES accepts as a query parameter. "place_id" on the next line is the
     * snake_case field name that appears in Google results and predictions.
     */
    public static final String PARAM_GOOGLE_PLACE_ID = "placeid";
    public static final String PARAM_PLACE_ID = "place_id";
    public static final String PARAM_ACTION = "action";
    public static final String PARAM_ROUTE_IDENTIFIER = "route_identifier";
    public static final String PARAM_AB_TESTS = "ab_tests";

    /**
     * Card fields travel under separate encrypted_ keys for number, cvv, expiration month and
     * expiration year. Month and year are therefore two JSON fields rather than one combined
     * expiry value. The constants hold only the key names.
     */
    public static final String PARAM_AUTH_TOKEN = "auth_token";
    public static final String PARAM_ENCRYPTED_CARD_NUMBER = "encrypted_card_number";
    public static final String PARAM_ENCRYPTED_CARD_CVV = "encrypted_card_cvv";
    public static final String PARAM_ENCRYPTED_CARD_EXPIRATION_MONTH = "encrypted_card_expiration_month";
    public static final String PARAM_ENCRYPTED_CARD_EXPIRATION_YEAR = "encrypted_card_expiration_year";
    public static final String PARAM_MANUAL_WHITELIST_SELECTION = "manual_whitelist_selection";
    public static final String PARAM_SUBJECT = "subject";
    public static final String PARAM_LATLNG_ACCURACY = "latlng_accuracy";
    public static final String PARAM_SHOULD_SNAP = "should_snap";
    public static final String PARAM_CANCELLATION_CLIFF_TS = "cancellation_cliff_ts";
    public static final String PARAM_CITY_ID = "city_id";
    public static final String PARAM_STOP_TASK_ID = "task_id";
    /**
     * Holds "n_passengers", the same string as PARAM_N_PASSENGERS at the top of the key list, so
     * both constants produce the same JSON key.
     */
    public static final String PARAM_STOP_NUM_PASSENGERS = "n_passengers";
    public static final String PARAM_COMPASS_AZIMUTH = "compass_azimuth";

    /**
     * The keys are "feature_name" and "feature_state". Neither contains the "toggle" word that the
     * constant names and the path strings carry.
     */
    public static final String PARAM_FEATURE_TOGGLE_NAME = "feature_name";
    public static final String PARAM_FEATURE_TOGGLE_STATE = "feature_state";

    /**
     * Uses double-brace initialization: the outer braces make an anonymous subclass of ArrayList,
     * and the inner braces are its instance initializer, which runs the add calls once, when the
     * list is created during class initialization. In this static context the anonymous class
     * holds no enclosing instance. final fixes only the reference; the list itself stays
     * modifiable, so an add or remove anywhere changes it for every reader. getClass() returns the
     * anonymous class, not ArrayList.class, while equals against another List still compares
     * elements in order.
     */
    public static final ArrayList<PaymentMethodType> SUPPORTED_PAYMENT_METHODS = new ArrayList<PaymentMethodType>() {{
        // Insertion order is iteration order: six entries, with no duplicates, index 0 holding
        // CREDIT_CARD and index 5 holding VOUCHER. The list holds PaymentMethodType values, while
        // PARAM_SUPPORTED_PAYMENT_METHODS holds only the key "supported_payment_methods". Nothing
        // in this class converts one into the other.
        add(PaymentMethodType.CREDIT_CARD);
        add(PaymentMethodType.GOOGLE_PAY);
        add(PaymentMethodType.OPAL_PAY);
        add(PaymentMethodType.CASH);
        add(PaymentMethodType.PAYPAL);
        add(PaymentMethodType.VOUCHER);
    }};

    /**
     * Holds "actions_list", which differs from PARAM_ACTIONS ("actions") and from
     * PARAM_ACTION_LIST_TYPE ("action_list_type").
     */
    public static final String PARAM_ACTIONS_LIST = "actions_list";
    public static final String PARAM_FEEDBACK_DETAILS = "feedback_details";
    public static final String PARAM_FEEDBACK_PARAMS = "feedback_params";
    /**
     * Holds the plural "keys", a different key from PARAM_KEY's "key".
     */
    public static final String PARAM_KEYS = "keys";

    /**
     * Holds "terms_of_use_link". It stands apart from "subscription_terms_of_use_link" and
     * "privacy_policy_link" defined earlier, and all three are separate keys.
     */
    public static final String PARAM_TERMS_OF_USE_LINK = "terms_of_use_link";

    public static final String PARAM_VERIFY_PHONE_ON_EDIT = "perform_sms_verification_on_edit_phone_number";

    /**
     * Holds "timeslot_duration_sec", which states seconds as its unit; a value of 900 under it is
     * 15 minutes. "timeslot_opening_ts" on the next line puts its words in a different order from
     * PARAM_OPENING_TIMESLOT_TS ("opening_timeslot_ts") higher up. Those are two different keys,
     * and "closing_timeslot_ts" follows the second order.
     */
    public static final String PARAM_TIMESLOT_DURATION_SEC = "timeslot_duration_sec";
    public static final String PARAM_TIMESLOT_OPENING_TS = "timeslot_opening_ts";
    public static final String PARAM_CLOSING_TIMESLOT_TS = "closing_timeslot_ts";
    /**
     * Holds "pricing_message", the same string as PARAM_PRICING_MESSAGE, so two constant names
     * produce one key.
     */
    public static final String PARAM_PRESCHEDULED_RECURRING_PRICING_MESSAGE = "pricing_message";
    /**
     * Holds "cancellation_spec", separate from PARAM_CANCELLATION ("cancellation"),
     * PARAM_CANCELLATION_FEE ("cancellation_fee") and PARAM_CANCELLATION_CLIFF_TS
     * ("cancellation_cliff_ts").
     */
    public static final String PARAM_CANCELLATION_SPEC = "cancellation_spec";
}
