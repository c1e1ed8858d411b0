/*
 * Holds an e-mail body, recipient and subject that Jackson reads from JSON through the annotated
 * constructor and writes back through the annotated getters, so the keys "body", "to" and
 * "subject" match in both directions.
 */
package via.rider.frontend.email;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class MessageRequest {

    private String mBody;
    private String mTo;
    private String mSubject;

    @JsonCreator
    public MessageRequest(@JsonProperty("body") String body, @JsonProperty("to") String to, @JsonProperty("subject") String subject) {
        this.mBody = body;
        this.mTo = to;
        this.mSubject = subject;
    }

    @JsonProperty("body")
    public String getBody() {
        return mBody;
    }

    @JsonProperty("to")
    public String getTo() {
        return mTo;
    }

    @JsonProperty("subject")
    public String getSubject() {
        return mSubject;
    }
}
