// Replaces flowlayout-lib's TagAdapter (library not served) for this project: the items of a
// TagFlowLayout, the view of each, and the positions to show selected.
package com.zhy.view.flowlayout;

import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class TagAdapter<T> {
    private final List<T> data;
    final Set<Integer> preselected = new HashSet<>();
    Runnable onDataChanged;

    public TagAdapter(List<T> data) {
        this.data = data;
    }

    public int getCount() {
        return data == null ? 0 : data.size();
    }

    public T getItem(int position) {
        return data.get(position);
    }

    public abstract View getView(FlowLayout parent, int position, T t);

    /** Replaces the selection with this position; the layout shows it selected. */
    public void setSelectedList(int position) {
        setSelectedList(new int[]{position});
    }

    /** Replaces the selection with these positions. */
    public void setSelectedList(int... positions) {
        preselected.clear();
        for (int p : positions) preselected.add(p);
        if (onDataChanged != null) onDataChanged.run();
    }
}
