/*
 * Lets the user choose a point by panning a Google map, then hands its centre back through
 * ICoordinateMapResult. onViewCreated builds a platform MapFragment and places it in this layout's
 * map container. On onMapReady it keeps the map in mMap and centres it on the location held in
 * SharedMemory. The done button reports the camera target with the index from the arguments, then
 * pops the back stack. teardown removes the map fragment again.
 */
package com.quasavo.starryskywalk.settings;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.quasavo.starryskywalk.R;
import com.quasavo.starryskywalk.util.BaseFragment;
import com.quasavo.starryskywalk.util.SharedMemory;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

public class CoordinateMapFragment extends BaseFragment {

    public static final String ARGS_MAP_INDEX = "ARGS_MAP_INDEX";
    /**
     * Null until onMapReady, so a press of done before then reports nothing.
     */
    private GoogleMap mMap = null;
    /**
     * Holds one listener, replaced on each call. As a plain field it is empty in an instance the
     * system recreates through the empty constructor.
     */
    private ICoordinateMapResult mResultCallback = null;

    public CoordinateMapFragment() {
        // Required empty public constructor
    }

    public void registerResultCallback(ICoordinateMapResult callback) {
        mResultCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_coordinate_map, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        final MapFragment mapFragment = MapFragment.newInstance();
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                // 現在位置取得
                SharedMemory shared = SharedMemory.getInstance();
                LatLng location;
                float zoom;
                // An exact zero in accuracy, latitude or longitude counts as no fix and gives a
                // whole-world view at 0,0, zoom 1. E.g. latitude 35.0 with longitude 0.0 still
                // takes this branch. Otherwise zoom 15 shows the streets around the stored point.
                if (shared.getLocationAccuracy() == 0.0f || shared.getLocationLatitude() == 0.0 ||
                        shared.getLocationLongitude() == 0.0) {
                    location = new LatLng(0.0f, 0.0f);
                    zoom = 1.0f;
                } else {
                    location = new LatLng(shared.getLocationLatitude(), shared.getLocationLongitude());
                    zoom = 15.0f;
                }
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, zoom));

                // Turn on the My Location layer and the related control on the map.
                if (ActivityCompat.checkSelfPermission(mContext,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(mContext,
                                Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                    mMap.setMyLocationEnabled(true);
                }
            }
        });
        ((AppCompatActivity) mContext).getFragmentManager().beginTransaction()
                .replace(R.id.fragment_map_container, mapFragment).commit();

        view.findViewById(R.id.button_coordinate_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports only when the arguments hold an index, a callback is registered and the
                // map is ready, passing longitude before latitude. The pop below runs whether or
                // not anything was reported.
                int index = -1;
                if (getArguments() != null) {
                    index = getArguments().getInt(ARGS_MAP_INDEX, -1);
                    if (mResultCallback != null && index != -1 && mMap != null) {
                        mResultCallback.notifyCoordinate(index,
                                mMap.getCameraPosition().target.longitude,
                                mMap.getCameraPosition().target.latitude);
                    }
                }
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
            }
        });
    }

    @Override
    protected void teardown() {
        // The map fragment sits in the activity's platform fragment manager, so it is removed
        // there with this view and its container. When the activity itself is being destroyed,
        // that manager is already done and drops the removal.
        final android.app.FragmentManager fm = ((AppCompatActivity) mContext).getFragmentManager();
        final android.app.Fragment mapFragment = fm.findFragmentById(R.id.fragment_map_container);
        if (mapFragment != null) {
            fm.beginTransaction().remove(mapFragment).commitAllowingStateLoss();
        }
    }

    public interface ICoordinateMapResult {
        void notifyCoordinate(int index, double longitude, double latitude);
    }
}
