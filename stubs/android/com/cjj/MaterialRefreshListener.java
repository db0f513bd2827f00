// Stand-in for com.cjj:materialrefreshlayout: not served, so this is the listener the app's
// MaterialRefreshLayout stand-in reports pull-to-refresh and pull-to-load-more to.
package com.cjj;

public abstract class MaterialRefreshListener {
    /** A pull down at the top of the content (or autoRefresh()) asks for a refresh. */
    public abstract void onRefresh(MaterialRefreshLayout materialRefreshLayout);

    /** A pull up at the bottom of the content asks for more items. */
    public abstract void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout);
}
