/*
 * Root of every response here: it holds the uuid that each subclass passes up through super, and
 * it renders any response as JSON in toString.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;

public abstract class BaseResponse implements Serializable
{
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("uuid")
    private String mUUID;

    @JsonCreator
    public BaseResponse(@JsonProperty("uuid") String uuid)
    {
        this.mUUID = uuid;
    }

    @JsonProperty("uuid")
    public String getUUID()
    {
        return mUUID;
    }

    @Override
    public String toString()
    {
        try
        {
            // Writes the runtime subclass, so the concrete response's annotated getters appear
            // too; any serialization failure gives an empty string, not an exception.
            return new ObjectMapper().writeValueAsString(this);
        } catch (JsonProcessingException exception)
        {
            return "";
        }
    }
}
