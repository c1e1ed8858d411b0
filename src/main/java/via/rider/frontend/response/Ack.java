/*
 * Acknowledges a request with nothing but the uuid, which BaseResponse stores and serializes.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class Ack extends BaseResponse implements Serializable
{
    public Ack(@JsonProperty("uuid") String uuid)
    {
        super(uuid);
    }
}
