/*
 * Wraps every HTTP call in one trace log entry that records start and end times, the request line,
 * body and headers, and then either the exception the call threw or the response code and body.
 * The response body is read fully into a string, and the response is rebuilt around those bytes so
 * callers further up the chain can still read it. Before printing, printLog replaces the values of
 * any "auth_token" and "password" JSON keys with HIDDEN.
 */
package via.rider.frontend.network;

import android.text.TextUtils;

import okio.Buffer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import via.rider.util.ViaLogger;

public class LoggingInterceptor implements Interceptor {
    private static final ViaLogger LOGGER = ViaLogger.forClass(LoggingInterceptor.class);

    /**
     * Matches the key, then any run of spaces and colons, then a value that is a bracketed array,
     * a braced object or a quoted string; a nested bracket or brace ends the match at its first
     * closing character.
     */
    private static final Pattern AUTH_TOKEN_PATTERN = Pattern.compile("\"auth_token\"[ :]+((?=\\[)\\[[^]]*\\]|(?=\\{)\\{[^\\}]*\\}|\\\"[^\"]*\\\")");
    private static final Pattern PASSWORD_PATTERN = Pattern.compile("\"password\"[ :]+((?=\\[)\\[[^]]*\\]|(?=\\{)\\{[^\\}]*\\}|\\\"[^\"]*\\\")");

    /**
     * Gives each timestamp millisecond precision so the start and end times show how long the call
     * took.
     */
    private SimpleDateFormat mDateFormat;

    public LoggingInterceptor() {
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request().newBuilder().build();
        StringBuilder sbLog = new StringBuilder();
        sbLog.append("\n---------------- START ----------------\n");
        sbLog.append("Start time: ").append(mDateFormat.format(new Date())).append("\n");
        sbLog.append(request.toString());
        if(request.body() != null) {
            sbLog.append("\nRequest body: ").append(bodyToString(request));
        } else {
            sbLog.append("\nRequest body: ").append("empty");
        }
        sbLog.append("\nHeaders:").append(request.headers().toString());
        Response response;
        try {
            // On failure the partial log is still printed, with an end time, before the same
            // exception is rethrown unchanged.
            response = chain.proceed(chain.request());
        } catch (Exception e) {
            sbLog.append("\nError: ").append(e).append("\nEnd time: ").append(mDateFormat.format(new Date())).append("\n---------------- END ----------------");
            printLog(sbLog.toString());
            throw e;
        }
        ResponseBody responseBody = response.body();
        // string() consumes the body and loads all of it into memory, which is why the response
        // has to be rebuilt below.
        String body = response.body().string();
        // Rebuild the response because its body was consumed
        response = response.newBuilder().body(ResponseBody.create(responseBody.contentType(), body.getBytes())).build();

        sbLog.append("\nResponse: ");
        sbLog.append("HTTP code: ").append(response.code()).append("; ");
        sbLog.append("Body: ").append(body);
        sbLog.append("\nEnd time: ").append(mDateFormat.format(new Date())).append("\n---------------- END ----------------");
        printLog(sbLog.toString());
        return response;
    }

    private void printLog(String logToPrint) {
        if (!TextUtils.isEmpty(logToPrint)) {
            // The substring checks skip the regex pass when neither key appears; for example
            // "password": "abc" becomes "password": HIDDEN.
            if (logToPrint.contains("auth_token")) {
                logToPrint = AUTH_TOKEN_PATTERN.matcher(logToPrint).replaceAll("\"auth_token\": HIDDEN");
            }
            if (logToPrint.contains("password")) {
                logToPrint = PASSWORD_PATTERN.matcher(logToPrint).replaceAll("\"password\": HIDDEN");
            }
        }
        // Logged at trace level even when the text is empty.
        LOGGER.trace(logToPrint);
    }

    /**
     * Writes the request body into an in-memory buffer and decodes it as UTF-8; if writing fails,
     * the exception message is logged in place of the body.
     */
    private static String bodyToString(Request request) {
        try {
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (IOException | NullPointerException e) {
            return e.getMessage();
        }
    }
}
