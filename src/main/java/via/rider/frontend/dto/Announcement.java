/*
 * Immutable announcement payload built by Jackson through the annotated constructor from
 * snake_case keys and written back under the same keys by the annotated getters. No field can be
 * reassigned once the constructor has run.
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class Announcement implements Serializable {
    private final long announcementId;
    private final String body;
    private final List<ActionButton> buttons;
    private final String subtitle;
    private final String title;
    private final boolean showOnce;

    /**
     * A missing announcement_id or show_once leaves the primitive at 0 or false under Jackson's
     * default handling. Missing strings and the button list stay null.
     */
    @JsonCreator
    public Announcement(@JsonProperty("announcement_id") long announcementId,
                        @JsonProperty("body") String body,
                        @JsonProperty("buttons") List<ActionButton> buttons,
                        @JsonProperty("subtitle") String subtitle,
                        @JsonProperty("title") String title,
                        @JsonProperty("show_once") boolean showOnce) {
        this.announcementId = announcementId;
        this.body = body;
        this.buttons = buttons;
        this.subtitle = subtitle;
        this.title = title;
        this.showOnce = showOnce;
    }

    @JsonProperty("body")
    public String getBody() {
        return body;
    }

    @JsonProperty("buttons")
    public List<ActionButton> getButtons() {
        return buttons;
    }

    @JsonProperty("subtitle")
    public String getSubtitle() {
        return subtitle;
    }

    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("announcement_id")
    public long getAnnouncementId() {
        return announcementId;
    }

    /**
     * The method name has no get or is prefix, so this annotation is what exposes it to Jackson as
     * show_once.
     */
    @JsonProperty("show_once")
    public boolean showOnce() {
        return showOnce;
    }
}
