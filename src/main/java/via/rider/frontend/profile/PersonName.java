/*
 * Holds a user's name as exchanged in JSON, with all three parts fixed at construction.
 */
package via.rider.frontend.profile;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Holds the first name, last name and nickname of the user
 */
public class PersonName implements Serializable{

    /**
     * The first name of the user
     */
    private final String firstName;

    /**
     * The last name of the user
     */
    private final String lastName;

    /**
     * Only the nickname carries NON_NULL, so a null nickname is omitted, while null first or last
     * names have no such marking.
     */
    @JsonInclude (JsonInclude.Include.NON_NULL) @JsonProperty("nickname")
    private final String nickName;

    @JsonCreator
    public PersonName(@JsonProperty("first_name") String firstName,
            @JsonProperty("last_name") String lastName,
            @JsonProperty("nickname") String nickName) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.nickName = nickName;
    }

    @JsonProperty("first_name")
    public String getFirstName() {
        return firstName;
    }

    @JsonProperty("last_name")
    public String getLastName() {
        return lastName;
    }

    @JsonProperty("nickname")
    @JsonInclude (JsonInclude.Include.NON_NULL)
    public String getNickName() {
        return nickName;
    }
    
    public String getFullName() {
        // Joins the first and last name with a single space. A null part becomes the text "null";
        // for example, first "A" and last null give "A null".
        return firstName + " " + lastName;
    }

}
