/*
 * Builds the map callout for one location by inflating a balloon layout into this frame. The title
 * shows the location name and the snippet shows its address; each view is hidden when its value is
 * null.
 */
package com.welredor.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welredor.qp.R;
import com.welredor.qp.transport.LocationResponse;

public class LotMapInfoWindow extends FrameLayout {
	private LocationResponse mLocation;
	public LotMapInfoWindow(Context context, LocationResponse loc) {
		super(context);
		mLocation = loc;
		LayoutInflater layoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Because a non-null root is passed, the layout is attached to this frame and the frame
		// itself is returned. The lookups below therefore search its new children.
		View v = layoutInflater.inflate(R.layout.balloon_map_overlay, this);
		TextView txtTitle = ((TextView) v.findViewById(R.id.balloon_item_title));
		TextView txtDesc = ((TextView) v.findViewById(R.id.balloon_item_snippet));
		ImageView logo = ((ImageView) v.findViewById(R.id.balloon_logo));

	    // Only null hides the title; an empty name still leaves it visible, showing blank text.
	    if (mLocation.getName() != null) {
	        txtTitle.setVisibility(View.VISIBLE);
	        txtTitle.setText(mLocation.getName());
	    } else {
	        txtTitle.setVisibility(View.GONE);
	    }

	    if (mLocation.getAddress() != null) {
	        txtDesc.setVisibility(View.VISIBLE);
	        txtDesc.setText(mLocation.getAddress());
	    } else {
	        txtDesc.setVisibility(View.GONE);
	    }

	    // The logo stays hidden whether or not a callout URL is set
	    if (!TextUtils.isEmpty(mLocation.getLocationCalloutUrl())) {
	        logo.setVisibility(View.GONE);
	    } else {
	        logo.setVisibility(View.GONE);
	    }
	}
}
