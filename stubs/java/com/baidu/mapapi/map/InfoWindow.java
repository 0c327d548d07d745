// Stand-in for the Baidu map SDK info window (com.baidu.mapapi.map.InfoWindow), whose Android
// library does not run on the JVM. A caller's view shown on the map with its bottom centre at a
// position, moved down by yOffset pixels (negative moves it up).
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {

    private final View view;
    private final LatLng position;
    private final int yOffset;

    public InfoWindow(View view, LatLng position, int yOffset) {
        this.view = view;
        this.position = position;
        this.yOffset = yOffset;
    }

    public View getView() {
        return view;
    }

    public LatLng getPosition() {
        return position;
    }

    public int getYOffset() {
        return yOffset;
    }
}
