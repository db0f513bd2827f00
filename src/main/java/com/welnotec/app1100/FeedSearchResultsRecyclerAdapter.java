/*
 * Keeps an in-memory list behind a RecyclerView adapter. Subclasses supply the view holders and
 * read rows through getItem.
 */
package com.welnotec.app1100;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holds the search results. Like ArrayAdapter, each change notifies unless setNotifyOnChange(false).
 */
public abstract class FeedSearchResultsRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final List<T> mItems = new ArrayList<>();
    private boolean mNotifyOnChange = true;

    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getItemCount() {
        // The row count is exactly the list's size.
        return mItems.size();
    }

    public void clear() {
        mItems.clear();
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    public void addAll(Collection<? extends T> items) {
        mItems.addAll(items);
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    /**
     * With notifying off, clear and addAll change the list silently, and the caller must call
     * notifyDataSetChanged itself or the list keeps showing stale rows.
     */
    public void setNotifyOnChange(boolean notifyOnChange) {
        mNotifyOnChange = notifyOnChange;
    }
}
