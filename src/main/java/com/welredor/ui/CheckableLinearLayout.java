package com.welredor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A list row root that a ListView can check; the check is passed on to the checkable views inside
 * it (the row's CheckedTextView).
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {
	private boolean mChecked;

	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isChecked() {
		return mChecked;
	}

	/**
	 * Pushes the state down on every call, even when it is unchanged.
	 */
	public void setChecked(boolean checked) {
		mChecked = checked;
		setChildrenChecked(this, checked);
	}

	public void toggle() {
		setChecked(!mChecked);
	}

	/**
	 * Recurses into nested groups but stops at the first Checkable on each branch; that view's own
	 * children are not set.
	 */
	private static void setChildrenChecked(ViewGroup group, boolean checked) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof Checkable) {
				((Checkable) child).setChecked(checked);
			} else if (child instanceof ViewGroup) {
				setChildrenChecked((ViewGroup) child, checked);
			}
		}
	}
}
