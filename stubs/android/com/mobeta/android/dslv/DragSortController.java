/*
 * Stand-in for the DragSortListView library's DragSortController (com.mobeta.android.dslv),
 * written from this app's callers: a tap on a row's remove view removes that row; a press on a
 * row's drag handle released over another row drops it there. Other touches pass through.
 */
package com.mobeta.android.dslv;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {

    public static final int CLICK_REMOVE = 0;
    public static final int ON_DRAG = 1;

    private DragSortListView mDslv;
    private int mDragHandleId;
    private int mClickRemoveId;
    private boolean mRemoveEnabled;
    private boolean mSortEnabled = true;
    private int mDragInitMode = ON_DRAG;
    private int mRemoveMode = CLICK_REMOVE;
    // the row pressed on the remove view or the drag handle, -1 when none
    private int mRemovePos = -1;
    private int mDragPos = -1;

    public DragSortController(DragSortListView dslv) {
        mDslv = dslv;
    }

    public void setDragHandleId(int id) {
        mDragHandleId = id;
    }

    public void setClickRemoveId(int id) {
        mClickRemoveId = id;
    }

    public void setRemoveEnabled(boolean enabled) {
        mRemoveEnabled = enabled;
    }

    public void setSortEnabled(boolean enabled) {
        mSortEnabled = enabled;
    }

    public void setDragInitMode(int mode) {
        mDragInitMode = mode;
    }

    public void setRemoveMode(int mode) {
        mRemoveMode = mode;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        int position = mDslv.pointToPosition(x, y);
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mRemovePos = -1;
            mDragPos = -1;
            if (mRemoveEnabled && mRemoveMode == CLICK_REMOVE && hit(position, mClickRemoveId, x, y)) {
                mRemovePos = position;
            } else if (mSortEnabled && mDragInitMode == ON_DRAG && hit(position, mDragHandleId, x, y)) {
                mDragPos = position;
            }
            break;
        case MotionEvent.ACTION_UP:
            if (mRemovePos != -1) {
                int which = mRemovePos;
                mRemovePos = -1;
                if (which == position && hit(position, mClickRemoveId, x, y)) {
                    mDslv.remove(which);
                }
                return true;
            }
            if (mDragPos != -1) {
                int from = mDragPos;
                mDragPos = -1;
                if (position != AdapterView.INVALID_POSITION) {
                    mDslv.drop(from, position);
                }
                return true;
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            mRemovePos = -1;
            mDragPos = -1;
            break;
        }
        return mRemovePos != -1 || mDragPos != -1;
    }

    /** Whether (x, y), in list coordinates, falls on the visible view with this id in the row. */
    private boolean hit(int position, int id, int x, int y) {
        if (position == AdapterView.INVALID_POSITION) {
            return false;
        }
        View row = mDslv.getChildAt(position - mDslv.getFirstVisiblePosition());
        View view = (row == null) ? null : row.findViewById(id);
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return false;
        }
        int left = 0;
        int top = 0;
        for (View p = view; p != mDslv; p = (View) p.getParent()) {
            left += p.getLeft();
            top += p.getTop();
        }
        return x >= left && x < left + view.getWidth() && y >= top && y < top + view.getHeight();
    }
}
