/*
 * A concrete section entry with no behaviour of its own; the one-argument constructor leaves the
 * header null.
 */
package via.rider.model.sections;

import via.rider.frontend.support.model.ActionListItem;

public class SimpleSectionItem extends SectionItem {

    public SimpleSectionItem(boolean visible, ActionListItem header) {
        super(visible, header);
    }

    public SimpleSectionItem(boolean visible) {
        super(visible, null);
    }
}
