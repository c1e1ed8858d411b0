// Stand-in for StickyHeaders' StickyHeaderHandler (com.brandongogetap.stickyheaders, not served): the adapter hands its items to the layout manager.
package com.brandongogetap.stickyheaders.exposed;

import java.util.List;

public interface StickyHeaderHandler {
    List<?> getAdapterData();
}
