/*
 * Stand-in for the DragSortListView library (com.mobeta.android.dslv), written from this app's
 * callers: a ListView that hands drops and removals from its DragSortController to the listeners.
 * No floating row is drawn.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    /** Marks what setFloatViewManager takes; the stand-in draws no float view. */
    public interface FloatViewManager {
    }

    private boolean mDragEnabled = true;
    private DropListener mDropListener;
    private RemoveListener mRemoveListener;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFloatViewManager(FloatViewManager manager) {
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        mRemoveListener = listener;
    }

    void drop(int from, int to) {
        if (mDragEnabled && mDropListener != null) {
            mDropListener.drop(from, to);
        }
    }

    void remove(int which) {
        if (mRemoveListener != null) {
            mRemoveListener.remove(which);
        }
    }
}
