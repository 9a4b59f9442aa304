// Stands in for SmartRefreshLayout 1 (com.scwang.smartrefresh.layout), not served here:
// wraps one content view (its child in the layout); dragging down while the content is at its
// top pulls the content down under a status line of its own, and letting go past the line's
// height starts a refresh (RefreshState.Refreshing, then OnRefreshListener) until finishRefresh.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private static final float DRAG_RATE = 0.5f;

    private final int mTouchSlop;
    private final int mHeaderHeight;
    private final TextView mHeader;
    private RefreshState mState = RefreshState.None;
    private OnRefreshListener mRefreshListener;
    private boolean mDragging;
    private float mDownY;
    private float mStartY;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeaderHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
        // The status line is this plain TextView, whose text the refresh steps set, whereas
        // SmartRefreshLayout shows a RefreshHeader view that can be swapped with setRefreshHeader.
        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER);
        mHeader.setTextColor(Color.GRAY);
        mHeader.setTranslationY(-mHeaderHeight);
        addView(mHeader, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeaderHeight, Gravity.TOP));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    public RefreshState getState() {
        return mState;
    }

    @Override
    public ViewGroup getLayout() {
        return this;
    }

    @Override
    public RefreshLayout finishRefresh() {
        return finishRefresh(0, true);
    }

    @Override
    public RefreshLayout finishRefresh(int delayed, final boolean success) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mState != RefreshState.Refreshing) return;
                mHeader.setText(success ? "刷新完成" : "刷新失败");
                mState = RefreshState.None;
                scrollContent(0, true);
            }
        }, delayed);
        return this;
    }

    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != mHeader) return getChildAt(i);
        }
        return null;
    }

    /** Starts a drag on a move down past the touch slop from the content's top, while idle. */
    private void checkDragStart(float y) {
        View content = content();
        if (!mDragging && mState == RefreshState.None && y - mDownY > mTouchSlop
                && content != null && !content.canScrollVertically(-1)) {
            mDragging = true;
            mStartY = mDownY + mTouchSlop;
        }
    }

    private void drag(float y) {
        int offset = (int) Math.max(0, (y - mStartY) * DRAG_RATE);
        mState = offset >= mHeaderHeight ? RefreshState.ReleaseToRefresh : RefreshState.PullDownToRefresh;
        mHeader.setText(mState == RefreshState.ReleaseToRefresh ? "释放立即刷新" : "下拉刷新");
        scrollContent(offset, false);
    }

    private void release() {
        mDragging = false;
        if (mState == RefreshState.ReleaseToRefresh) {
            mState = RefreshState.Refreshing;
            mHeader.setText("正在刷新...");
            scrollContent(mHeaderHeight, true);
            if (mRefreshListener != null) mRefreshListener.onRefresh(this);
        } else {
            mState = RefreshState.None;
            scrollContent(0, true);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(event.getY());
                if (mDragging) drag(event.getY());
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(event.getY());
                if (mDragging) drag(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) release();
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** Moves the content (and the status line just above it) offset px down. */
    private void scrollContent(int offset, boolean animate) {
        View content = content();
        for (View view : new View[]{content, mHeader}) {
            if (view == null) continue;
            float y = view == mHeader ? offset - mHeaderHeight : offset;
            view.animate().cancel();
            if (animate) view.animate().translationY(y).setDuration(200).start();
            else view.setTranslationY(y);
        }
    }
}
