/*
 * An always-visible section entry with no header, marked as a StickyHeader.
 */
package via.rider.model.sections;

import com.brandongogetap.stickyheaders.exposed.StickyHeader;

public class StickyHeaderItem extends SectionItem implements StickyHeader {

    public StickyHeaderItem() {
        super(true, null);
    }
}
