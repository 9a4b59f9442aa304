// Replaces flowlayout-lib's TagFlowLayout (library not served) for this project: a FlowLayout of
// the adapter's tag views. A tap selects that one tag (the others unselect); a tap on the selected
// tag unselects it. A selected tag view has isSelected() true, so its selector shows it.
package com.zhy.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

public class TagFlowLayout extends FlowLayout {
    private TagAdapter adapter;
    private final Set<Integer> selected = new HashSet<>();

    public TagFlowLayout(Context context) {
        this(context, null);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagAdapter getAdapter() {
        return adapter;
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(TagAdapter adapter) {
        this.adapter = adapter;
        adapter.onDataChanged = this::fill;
        fill();
    }

    /** The positions of the selected tags. */
    public Set<Integer> getSelectedList() {
        return new HashSet<>(selected);
    }

    @SuppressWarnings("unchecked")
    private void fill() {
        removeAllViews();
        selected.clear();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            View tag = adapter.getView(this, i, adapter.getItem(i));
            tag.setOnClickListener(v -> toggle(position));
            addView(tag);
        }
        for (Object p : adapter.preselected) {
            if ((Integer) p < getChildCount()) select((Integer) p, true);
        }
    }

    private void toggle(int position) {
        boolean wasSelected = selected.contains(position);
        for (Integer p : new HashSet<>(selected)) select(p, false);
        if (!wasSelected) select(position, true);
    }

    private void select(int position, boolean on) {
        if (on) selected.add(position); else selected.remove(position);
        getChildAt(position).setSelected(on);
    }
}
