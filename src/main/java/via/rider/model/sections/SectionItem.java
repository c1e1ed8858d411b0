/*
 * The base for list section entries: a visibility flag and an optional header, both fixed at
 * construction and exposed read-only.
 */
package via.rider.model.sections;

import via.rider.frontend.support.model.ActionListItem;

public abstract class SectionItem {
    private boolean visible;
    private ActionListItem header;

    public SectionItem(boolean visible, ActionListItem header) {
        this.visible = visible;
        this.header = header;
    }

    public boolean getVisible() {
        return visible;
    }

    public ActionListItem getHeader() {
        return header;
    }
}
