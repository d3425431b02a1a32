package com.fc.tjlib.adapter;

import android.support.annotation.LayoutRes;

public abstract class ItemDelegate {
    private boolean attached;
    public DelegateAdapter adapter;
    /** The holder of the delegate's row, set by the adapter before onAttach, onBind and onRecycle. */
    public BaseViewHolder viewHolder;

    public ItemDelegate(){}

    /**
     * Replaces the adapter on every call, but onAttach runs only on the first attach of this
     * instance.
     */
    public void attach(DelegateAdapter adapter){
        this.adapter = adapter;
        if(!attached){
            attached = true;
            onAttach();
        }
    }

    public abstract @LayoutRes int getLayoutId();
    public abstract void onAttach();
    public abstract void onBind();
    public abstract void onRecycle();
}
