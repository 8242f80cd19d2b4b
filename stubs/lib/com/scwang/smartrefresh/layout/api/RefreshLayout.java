// Stand-in for SmartRefreshLayout v1's RefreshLayout interface (the listeners' argument).
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
    /**
     * Only finishLoadMore is declared; the library's interface has many more methods.
     */
    void finishLoadMore();
}
