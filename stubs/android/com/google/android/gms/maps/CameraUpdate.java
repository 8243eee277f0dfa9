// A plain stand-in for Google Maps Android API v2 that keeps markers and shows info windows, drawing no map.
package com.google.android.gms.maps;

public final class CameraUpdate {
    CameraUpdate() {
    }
}
