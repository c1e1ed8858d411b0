// Stand-in for StickyHeaders' StickyLayoutManager (com.brandongogetap.stickyheaders, not served): a vertical LinearLayoutManager; the header items scroll with the list and are not pinned.
package com.brandongogetap.stickyheaders;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler;

public class StickyLayoutManager extends LinearLayoutManager {
    private final StickyHeaderHandler headerHandler;

    public StickyLayoutManager(Context context, StickyHeaderHandler headerHandler) {
        super(context, VERTICAL, false);
        // This is never read, while the library asks it for the adapter data to find the header
        // items.
        this.headerHandler = headerHandler;
    }
}
