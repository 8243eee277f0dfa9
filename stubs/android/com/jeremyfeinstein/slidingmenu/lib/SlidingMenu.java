/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), written from this
 * app's callers: a left and a right menu inflated over the content, shown and hidden at once
 * (no animation, no shadow), with the open/close listeners called.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT_RIGHT = 2;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_CONTENT = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    private View mMenu;
    private View mSecondaryMenu;
    private int mOffset;
    private OnOpenListener mOpenListener;
    private OnCloseListener mCloseListener;

    public SlidingMenu(Activity activity) {
        super(activity);
    }

    /**
     * This and the next setters ignore their argument, so nothing here applies the mode, touch
     * mode, shadow or fade as the library does.
     */
    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int mode) {
    }

    public void setShadowWidthRes(int resId) {
    }

    public void setShadowDrawable(int resId) {
    }

    public void setSecondaryShadowDrawable(int resId) {
    }

    public void setFadeDegree(float degree) {
    }

    /** The menus leave this much of the content uncovered. */
    public void setBehindOffsetRes(int resId) {
        // Only menus added after this call get the margin, so here it must come before setMenu and
        // setSecondaryMenu.
        mOffset = getResources().getDimensionPixelSize(resId);
    }

    /** Moves the activity's content into this view and puts this view in its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is ignored: only the content view moves in here, where the library can also
        // slide the whole window.
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        View content = contentParent.getChildAt(0);
        contentParent.removeView(content);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutId) {
        mMenu = addMenu(layoutId, Gravity.LEFT);
    }

    public void setSecondaryMenu(int layoutId) {
        mSecondaryMenu = addMenu(layoutId, Gravity.RIGHT);
    }

    private View addMenu(int layoutId, int gravity) {
        View menu = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, gravity);
        if (gravity == Gravity.LEFT) {
            params.rightMargin = mOffset;
        } else {
            params.leftMargin = mOffset;
        }
        menu.setVisibility(View.GONE);
        addView(menu, params);
        return menu;
    }

    public View getMenu() {
        return mMenu;
    }

    public View getSecondaryMenu() {
        return mSecondaryMenu;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOpenListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mCloseListener = listener;
    }

    public boolean isMenuShowing() {
        return mMenu != null && mMenu.getVisibility() == View.VISIBLE;
    }

    public boolean isSecondaryMenuShowing() {
        return mSecondaryMenu != null && mSecondaryMenu.getVisibility() == View.VISIBLE;
    }

    /** Opens the left menu, or closes whichever menu is open. */
    public void toggle() {
        if (isMenuShowing() || isSecondaryMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        show(mMenu, mSecondaryMenu);
    }

    public void showSecondaryMenu() {
        show(mSecondaryMenu, mMenu);
    }

    private void show(View menu, View other) {
        if (other != null) {
            other.setVisibility(View.GONE);
        }
        if (menu != null && menu.getVisibility() != View.VISIBLE) {
            menu.setVisibility(View.VISIBLE);
            if (mOpenListener != null) {
                mOpenListener.onOpen();
            }
        }
    }

    public void showContent() {
        boolean wasOpen = isMenuShowing() || isSecondaryMenuShowing();
        if (mMenu != null) {
            mMenu.setVisibility(View.GONE);
        }
        if (mSecondaryMenu != null) {
            mSecondaryMenu.setVisibility(View.GONE);
        }
        if (wasOpen && mCloseListener != null) {
            mCloseListener.onClose();
        }
    }
}
