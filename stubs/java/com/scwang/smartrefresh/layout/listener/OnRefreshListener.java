// Stands in for SmartRefreshLayout 1 (com.scwang.smartrefresh.layout), not served here:
// told when a pull-down starts a refresh.
package com.scwang.smartrefresh.layout.listener;

import android.support.annotation.NonNull;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnRefreshListener {
    void onRefresh(@NonNull RefreshLayout refreshLayout);
}
