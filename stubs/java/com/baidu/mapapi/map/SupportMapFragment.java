// Stand-in for the Baidu map SDK map fragment (com.baidu.mapapi.map.SupportMapFragment), whose
// Android library needs native code and does not run on the JVM. Its view is a MapView made from
// the options given to newInstance; getMapView() is null until the fragment's view is created.
package com.baidu.mapapi.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private BaiduMapOptions options;
    private MapView mapView;

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance(BaiduMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        fragment.options = options;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(inflater.getContext(), options);
        return mapView;
    }

    public MapView getMapView() {
        return mapView;
    }
}
