package com.fc.tjlib.adapter.listener;

/** Asked for the next page when the list starts loading more (DelegateAdapter.startLoadMore). */
public interface OnLoadMoreListener {
    void onLoadMore();
}
