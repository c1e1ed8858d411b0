/*
 * Immutable header-and-body text pair, read from and written to the JSON keys "header" and "body";
 * an absent key leaves its field null.
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class InfoMessage {
    private final String header;
    private final String body;

    @JsonCreator
    public InfoMessage(@JsonProperty("header") String header,
                         @JsonProperty("body") String body){
        this.header = header;
        this.body = body;
    }

    @JsonProperty("header")
    public String getHeader(){
        return header;
    }

    @JsonProperty("body")
    public String getBody(){
        return body;
    }
}
