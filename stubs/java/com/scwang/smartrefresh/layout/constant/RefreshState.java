// Stands in for SmartRefreshLayout 1 (com.scwang.smartrefresh.layout), not served here:
// the states of a SmartRefreshLayout's pull-down refresh.
package com.scwang.smartrefresh.layout.constant;

/**
 * Only the pull-down states are here; the library's enum also has loading and finishing states.
 */
public enum RefreshState {
    None,
    PullDownToRefresh,
    ReleaseToRefresh,
    Refreshing
}
