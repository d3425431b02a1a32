/*
 * Targets a view through a weak reference, so a pending load does not keep the view alive.
 */
package com.fc.tjlib.image.aware;

import android.view.View;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class ViewAware implements ImageAware {

    private Reference<View> viewRef;

    public ViewAware(View view){
        this.viewRef = new WeakReference<>(view);
    }

    @Override
    public View getView() {
        return viewRef.get();
    }

    @Override
    public boolean isCollected() {
        return viewRef.get() == null;
    }

    @Override
    public int getId() {
        View view = viewRef.get();
        // Once the view is collected, the id falls back to this wrapper's own hash. It no longer
        // matches the id the view had.
        return view == null ? super.hashCode() : view.hashCode();
    }
}
