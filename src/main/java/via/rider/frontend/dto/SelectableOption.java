/*
 * Option with an id and text from JSON, plus a local selected flag that Jackson neither reads nor
 * writes.
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SelectableOption {
    @JsonIgnore
    private boolean mIsSelected;
    private String mText;
    private Integer mId;

    @JsonCreator
    public SelectableOption(@JsonProperty("text") String text, @JsonProperty("id") Integer id) {
        mText = text;
        mId = id;
    }

    @JsonProperty("text")
    public String getText() {
        return mText;
    }

    @JsonProperty("id")
    public Integer getId() {
        return mId;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setSelected(boolean isSelected) {
        mIsSelected = isSelected;
    }
}
