// Stands in for BaseRecyclerViewAdapterHelper 2 (com.chad.library.adapter.base), not served here:
// an item that names its own view type (BaseQuickAdapter.getDefItemViewType reads it).
package com.chad.library.adapter.base.entity;

public interface MultiItemEntity {
    int getItemType();
}
