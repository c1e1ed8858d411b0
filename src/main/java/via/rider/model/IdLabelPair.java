package via.rider.model;

import java.io.Serializable;

/**
 * Serializable pair of a numeric id and a display label.
 */
public class IdLabelPair implements Serializable{

    private long id;
    private String label;

    public IdLabelPair(long id, String label) {
        this.id = id;
        this.label = label;
    }

    public long getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
