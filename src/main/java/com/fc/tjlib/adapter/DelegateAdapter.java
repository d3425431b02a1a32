package com.fc.tjlib.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fc.tjlib.adapter.listener.OnLoadMoreListener;

/**
 * A RecyclerView adapter whose rows end, while the next page loads, with the load-more row of an
 * ItemDelegate: startLoadMore adds that row and asks the OnLoadMoreListener for the page,
 * finishLoadMore takes the row away. Subclasses give the rows before it (the content).
 */
public abstract class DelegateAdapter<VH extends BaseViewHolder> extends RecyclerView.Adapter<VH> {
    static final int TYPE_LOAD_MORE = -100;

    private ItemDelegate loadMoreDelegate;
    private OnLoadMoreListener onLoadMoreListener;
    private boolean loadingMore;
    boolean loadMoreEnabled = true;

    protected abstract int getContentCount();

    protected abstract int getContentViewType(int position);

    protected abstract VH onCreateContentHolder(ViewGroup parent, int viewType);

    protected abstract void onBindContent(VH holder, int position);

    public void setLoadMoreDelegate(ItemDelegate delegate) {
        this.loadMoreDelegate = delegate;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.onLoadMoreListener = listener;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    /**
     * Asks the listener for the next page, once until finishLoadMore; nothing when paging is off
     * or nobody listens.
     */
    public void startLoadMore() {
        if (loadingMore || !loadMoreEnabled || onLoadMoreListener == null) {
            return;
        }
        loadingMore = true;
        if (loadMoreDelegate != null) {
            notifyItemInserted(getContentCount());
        }
        onLoadMoreListener.onLoadMore();
    }

    public void finishLoadMore() {
        if (!loadingMore) {
            return;
        }
        loadingMore = false;
        if (loadMoreDelegate != null) {
            notifyItemRemoved(getContentCount());
        }
    }

    @Override
    public int getItemCount() {
        return getContentCount() + (loadingMore && loadMoreDelegate != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position == getContentCount() ? TYPE_LOAD_MORE : getContentViewType(position);
    }

    @SuppressWarnings("unchecked")
    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != TYPE_LOAD_MORE) {
            return onCreateContentHolder(parent, viewType);
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(loadMoreDelegate.getLayoutId(), parent, false);
        loadMoreDelegate.viewHolder = new BaseViewHolder(view);
        loadMoreDelegate.attach(this);
        return (VH) loadMoreDelegate.viewHolder;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (holder.getItemViewType() != TYPE_LOAD_MORE) {
            onBindContent(holder, position);
            return;
        }
        loadMoreDelegate.viewHolder = holder;
        loadMoreDelegate.onBind();
    }

    @Override
    public void onViewRecycled(VH holder) {
        if (holder.getItemViewType() == TYPE_LOAD_MORE) {
            loadMoreDelegate.viewHolder = holder;
            loadMoreDelegate.onRecycle();
        }
    }
}
