// A plain stand-in for Google Maps Android API v2 that keeps markers and shows info windows, drawing no map.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private final GoogleMap mMap = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(getActivity());
        mMap.setFrame(frame);
        return frame;
    }

    /**
     * Never null here, unlike the library's.
     */
    public final GoogleMap getMap() {
        return mMap;
    }
}
