/*
 * Maps list items to view types and view types to layout resources. Callers fill the type table
 * with register, then an adapter asks getItemViewType for a position and passes the result to
 * getLayoutId to find the layout to inflate.
 */
package com.fc.tjlib.adapter;

import android.support.annotation.LayoutRes;
import android.util.SparseIntArray;

import java.util.List;

public abstract class ItemTypeMapper<T> {

    private SparseIntArray typeLayouts;
    private boolean multiTypeMode;
    private boolean registered;

    public ItemTypeMapper(){}

    public final int getItemViewType(List<T> items,int position){
        T t = items.get(position);
        // A null item gets type -255 and is never passed to getItemType.
        return t != null ? getItemType(t) : -255;
    }

    public final int getLayoutId(int viewType){
        // A type with no registered layout yields -404, so callers can tell a missing mapping from
        // a real resource id.
        return typeLayouts.get(viewType,-404);
    }

    protected abstract int getItemType(T t);

    private void putLayout(int type,@LayoutRes int layoutRes){
        // The table is created on the first register call.
        if(typeLayouts == null){
            typeLayouts = new SparseIntArray();
        }
        typeLayouts.put(type,layoutRes);
    }

    public ItemTypeMapper register(int type, @LayoutRes int layoutRes){
        this.multiTypeMode = true;
        checkMode(registered);
        putLayout(type,layoutRes);
        return this;
    }


    private void checkMode(boolean registered) {
        if(registered){
            throw  new RuntimeException("Don't mess two register mode");
        }
    }
}
