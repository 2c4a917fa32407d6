// Stand-in for the Google Maps SDK's GoogleMap. No map renderer: it keeps the camera target and
// zoom, the map type and the my-location flag, and draws no tiles.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0.0, 0.0), 0.0f);
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;

    public void setMapType(int type) {
        mMapType = type;
    }

    public void moveCamera(CameraUpdate update) {
        mCameraPosition = new CameraPosition(update.mTarget, update.mZoom);
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }
}
