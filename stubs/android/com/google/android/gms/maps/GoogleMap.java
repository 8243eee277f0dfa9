// A plain stand-in for Google Maps Android API v2 that keeps markers and shows info windows, drawing no map.
package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final ArrayList<Marker> mMarkers = new ArrayList<Marker>();
    private InfoWindowAdapter mAdapter;
    private OnMarkerClickListener mMarkerClickListener;
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mTrafficEnabled;
    private FrameLayout mFrame;
    private Marker mShownMarker;

    GoogleMap() {
    }

    void setFrame(FrameLayout frame) {
        mFrame = frame;
        redraw();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        redraw();
        return marker;
    }

    public void clear() {
        mMarkers.clear();
        mShownMarker = null;
        redraw();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    /**
     * The update is ignored here, where the library moves the map's camera.
     */
    public void animateCamera(CameraUpdate update) {
        // no map to move
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public int getMapType() {
        return mMapType;
    }

    public void setTrafficEnabled(boolean enabled) {
        mTrafficEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return mTrafficEnabled;
    }

    /** Called by Marker.showInfoWindow. */
    public void showInfoWindow(Marker marker) {
        mShownMarker = marker;
        redraw();
    }

    // Each marker is a label whose tap acts as a marker tap; the info window sits on top of them.
    private void redraw() {
        if (mFrame == null) {
            return;
        }
        mFrame.removeAllViews();
        LinearLayout labels = new LinearLayout(mFrame.getContext());
        labels.setOrientation(LinearLayout.VERTICAL);
        for (final Marker marker : mMarkers) {
            TextView label = new TextView(mFrame.getContext());
            label.setText(marker.getTitle());
            label.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A listener returning false only opens the info window here; the library also
                    // centres the camera on the marker.
                    if ((mMarkerClickListener == null) || !mMarkerClickListener.onMarkerClick(marker)) {
                        marker.showInfoWindow();
                    }
                }
            });
            labels.addView(label);
        }
        mFrame.addView(labels);
        // With no adapter, or when both adapter methods return null, no window is shown here,
        // whereas the library falls back to its default window.
        if ((mShownMarker != null) && (mAdapter != null)) {
            View window = mAdapter.getInfoWindow(mShownMarker);
            if (window == null) {
                window = mAdapter.getInfoContents(mShownMarker);
            }
            if (window != null) {
                mFrame.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
        }
    }
}
