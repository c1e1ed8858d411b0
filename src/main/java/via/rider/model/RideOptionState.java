/*
 * Pairs a ProposalResponse option with its selected flag. clone and copy both return a shallow
 * copy from Object.clone, so the copy shares the same option object but keeps its own selected
 * flag.
 */
package via.rider.model;

import via.rider.frontend.dto.ProposalResponse;

public class RideOptionState implements Cloneable {
    private ProposalResponse option;
    private boolean selected;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }

    public RideOptionState() {
    }

    public RideOptionState(ProposalResponse option, boolean selected) {
        this.option = option;
        this.selected = selected;
    }

    public ProposalResponse getOption() {
        return option;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public RideOptionState copy() throws CloneNotSupportedException {
        return (RideOptionState) super.clone();
    }
}
