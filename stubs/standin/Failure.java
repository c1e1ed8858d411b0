// Stand-in for the rider backend (a server not to be had here): an error answer of the stand-in server, sent as
// the HTTP status and the body {"error": <ApiErrorCode name>, "message": ..., "uuid": ...} that NetworkErrorParser reads.
package standin;

import com.fasterxml.jackson.databind.node.ObjectNode;

final class Failure extends RuntimeException {

    final int status;
    final String code;
    /** Extra keys some error classes read from the whole body (illegal_phone, url). */
    final ObjectNode extra;

    Failure(int status, String code, String message) {
        this(status, code, message, null);
    }

    Failure(int status, String code, String message, ObjectNode extra) {
        super(message);
        this.status = status;
        this.code = code;
        this.extra = extra;
    }
}
