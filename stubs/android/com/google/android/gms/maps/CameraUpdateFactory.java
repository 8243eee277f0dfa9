// A plain stand-in for Google Maps Android API v2 that keeps markers and shows info windows, drawing no map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    // There is no camera to move, so the update carries nothing.
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate();
    }
}
