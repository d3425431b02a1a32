package com.fc.tjlib.adapter;

import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of header views, then the data rows (or, with no data, the empty view), then the
 * load-more row of DelegateAdapter. Rows take the layout given to the constructor, or, with an
 * ItemTypeMapper, the layout registered for their item type. convert is given the data index.
 */
public abstract class BaseRecyclerAdapter<T, VH extends BaseViewHolder> extends DelegateAdapter<VH> {
    /** View types of header and empty views count down from here, one for each view. */
    private static final int TYPE_VIEW = -1000;

    private final int layoutId;
    private final List<T> data = new ArrayList<>();
    private final List<View> headers = new ArrayList<>();
    /** Every header or empty view given so far, so that a view type always means the same view. */
    private final List<View> views = new ArrayList<>();
    private View emptyView;
    private ItemTypeMapper<T> itemTypeMapper;
    private boolean headerEnabled = true;

    public BaseRecyclerAdapter(@LayoutRes int layoutId) {
        this.layoutId = layoutId;
    }

    protected abstract void convert(VH holder, T item, int position);

    public void setItemTypeMapper(ItemTypeMapper<T> itemTypeMapper) {
        this.itemTypeMapper = itemTypeMapper;
    }

    public ItemTypeMapper<T> getItemTypeMapper() {
        return itemTypeMapper;
    }

    /** Whether the headers show and whether startLoadMore pages; both are on by default. */
    public void setFlags(boolean headerEnabled, boolean loadMoreEnabled) {
        this.headerEnabled = headerEnabled;
        this.loadMoreEnabled = loadMoreEnabled;
        notifyDataSetChanged();
    }

    public List<T> getData() {
        return data;
    }

    public T getItem(int position) {
        return data.get(position);
    }

    /** Replaces the rows; null leaves none. */
    public void setData(List<T> items) {
        data.clear();
        if (items != null) {
            data.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void addData(List<T> items) {
        data.addAll(items);
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        data.remove(position);
        notifyDataSetChanged();
    }

    /** Drops the headers and the empty view as well as the rows. */
    public void clear() {
        headers.clear();
        data.clear();
        emptyView = null;
        notifyDataSetChanged();
    }

    public int getHeaderCount() {
        return headerEnabled ? headers.size() : 0;
    }

    public void addHeaderView(View view) {
        headers.add(view);
        notifyDataSetChanged();
    }

    public void setEmptyView(View view) {
        emptyView = view;
        notifyDataSetChanged();
    }

    public void setEmptyView(@LayoutRes int layoutId, RecyclerView parent) {
        setEmptyView(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    @Override
    protected int getContentCount() {
        int rows = data.isEmpty() ? (emptyView != null ? 1 : 0) : data.size();
        return getHeaderCount() + rows;
    }

    @Override
    protected int getContentViewType(int position) {
        if (position < getHeaderCount()) {
            return typeOf(headers.get(position));
        }
        if (data.isEmpty()) {
            return typeOf(emptyView);
        }
        int index = position - getHeaderCount();
        return itemTypeMapper != null ? itemTypeMapper.getItemViewType(data, index) : 0;
    }

    private int typeOf(View view) {
        if (!views.contains(view)) {
            views.add(view);
        }
        return TYPE_VIEW - views.indexOf(view);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected VH onCreateContentHolder(ViewGroup parent, int viewType) {
        if (viewType <= TYPE_VIEW) {
            return (VH) new BaseViewHolder(views.get(TYPE_VIEW - viewType));
        }
        int layout = itemTypeMapper != null ? itemTypeMapper.getLayoutId(viewType) : layoutId;
        return (VH) new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    protected void onBindContent(VH holder, int position) {
        int index = position - getHeaderCount();
        if (index >= 0 && !data.isEmpty()) {
            convert(holder, data.get(index), index);
        }
    }
}
