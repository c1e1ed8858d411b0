// Stand-in for the R class aapt would generate for the Leanplum library: the names the app's code reads, with the app's merged resource ids.
package com.leanplum;

public final class R {
    public static final class attr {
        public static final int selectableItemBackground = singapore.lta.R.attr.selectableItemBackground;
    }

    public static final class id {
        public static final int scrollView = singapore.lta.R.id.scrollView;
        public static final int text = singapore.lta.R.id.text;
        public static final int title = singapore.lta.R.id.title;
    }

    public static final class string {
        public static final int app_name = singapore.lta.R.string.app_name;
    }
}
