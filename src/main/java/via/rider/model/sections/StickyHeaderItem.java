package via.rider.model.sections;

import com.brandongogetap.stickyheaders.a.a_2;

public class StickyHeaderItem extends SectionItem implements a_2 {

    /**
     * Always visible, with no header.
     */
    public StickyHeaderItem() {
        super(true, null);
    }
}
