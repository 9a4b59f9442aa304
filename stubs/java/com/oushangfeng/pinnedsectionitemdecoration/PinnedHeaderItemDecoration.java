// Stands in for PinnedSectionItemDecoration (com.oushangfeng.pinnedsectionitemdecoration), not
// served here: draws, over the top of a RecyclerView, the row of the header view type that the
// first visible row belongs to (the nearest one at or above it); the next header row pushes it up.
package com.oushangfeng.pinnedsectionitemdecoration;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class PinnedHeaderItemDecoration extends RecyclerView.ItemDecoration {
    private final int mHeaderType;
    private RecyclerView.ViewHolder mHolder;

    private PinnedHeaderItemDecoration(int headerType) {
        mHeaderType = headerType;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter == null || parent.getChildCount() == 0) return;
        int first = parent.getChildAdapterPosition(parent.getChildAt(0));
        if (first == RecyclerView.NO_POSITION || first >= adapter.getItemCount()) return;
        int headerPos = first;
        while (headerPos >= 0 && adapter.getItemViewType(headerPos) != mHeaderType) headerPos--;
        if (headerPos < 0) return;

        if (mHolder == null) mHolder = adapter.createViewHolder(parent, mHeaderType);
        adapter.bindViewHolder(mHolder, headerPos);
        View header = mHolder.itemView;
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        int heightSpec = lp != null && lp.height > 0
                ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        header.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec);
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());

        int top = parent.getPaddingTop();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position > headerPos && position < adapter.getItemCount()
                    && adapter.getItemViewType(position) == mHeaderType) {
                top = Math.min(top, child.getTop() - header.getMeasuredHeight());
                break;
            }
        }
        c.save();
        c.translate(parent.getPaddingLeft(), top);
        header.draw(c);
        c.restore();
    }

    public static class Builder {
        private final int mHeaderType;

        /** headerType: the adapter view type of the header rows. */
        public Builder(int headerType) {
            mHeaderType = headerType;
        }

        public PinnedHeaderItemDecoration create() {
            return new PinnedHeaderItemDecoration(mHeaderType);
        }
    }
}
