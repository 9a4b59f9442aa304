// Stands in for SmartRefreshLayout 1 (com.scwang.smartrefresh.layout), not served here:
// what a refresh listener gets of the layout that is refreshing.
package com.scwang.smartrefresh.layout.api;

import android.view.ViewGroup;

public interface RefreshLayout {
    /** The layout itself, as a view. */
    ViewGroup getLayout();

    /** Ends the refresh now, as a success. */
    RefreshLayout finishRefresh();

    /** Ends the refresh after delayed ms (nothing happens unless it is still refreshing then). */
    RefreshLayout finishRefresh(int delayed, boolean success);
}
