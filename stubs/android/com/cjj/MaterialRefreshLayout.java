// Stand-in for com.cjj:materialrefreshlayout: not served, so this FrameLayout detects a pull
// down at the top / pull up at the bottom of its first child and reports it to the listener.
package com.cjj;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class MaterialRefreshLayout extends FrameLayout {

    private MaterialRefreshListener listener;
    private boolean refreshing;
    private boolean loadingMore;
    private final int threshold;
    private float downY;
    private boolean handled; // the current gesture already started a refresh or load-more

    public MaterialRefreshLayout(Context context) {
        this(context, null);
    }

    public MaterialRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        threshold = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMaterialRefreshListener(MaterialRefreshListener listener) {
        this.listener = listener;
    }

    /** Starts a refresh without a gesture. */
    public void autoRefresh() {
        startRefresh();
    }

    public void finishRefresh() {
        refreshing = false;
    }

    public void finishRefreshLoadMore() {
        loadingMore = false;
    }

    private void startRefresh() {
        if (refreshing || listener == null) return;
        refreshing = true;
        listener.onRefresh(this);
    }

    private void startLoadMore() {
        if (loadingMore || listener == null) return;
        loadingMore = true;
        listener.onRefreshLoadMore(this);
    }

    private boolean canChildScroll(int direction) {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        return child != null && child.canScrollVertically(direction);
    }

    /** Returns true when the move from the down point is a pull that qualifies, and starts it. */
    private boolean checkPull(MotionEvent ev) {
        if (handled) return true;
        float dy = ev.getY() - downY;
        if (dy > threshold && !refreshing && !canChildScroll(-1)) {
            handled = true;
            startRefresh();
        } else if (dy < -threshold && !loadingMore && !canChildScroll(1)) {
            handled = true;
            startLoadMore();
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled()) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                handled = false;
                return false;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                return checkPull(ev);
            default:
                return false;
        }
    }

    /** Once a pull is intercepted, the rest of the gesture comes here; it is read the same way. */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) return false;
        onInterceptTouchEvent(ev);
        return true;
    }
}
