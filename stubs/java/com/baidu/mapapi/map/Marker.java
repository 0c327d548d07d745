// Stand-in for the Baidu map SDK marker (com.baidu.mapapi.map.Marker), whose Android library does
// not run on the JVM. Starts from its MarkerOptions; position, title and rotation can change later
// (from any thread: the map view follows on the main thread).
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {

    private volatile LatLng position;
    private volatile String title;
    private volatile float rotate;
    private final BitmapDescriptor icon;
    private final Bundle extraInfo;
    private final int zIndex;
    final float anchorX;
    final float anchorY;

    Marker(BaiduMap map, MarkerOptions options) {
        super(map, options);
        position = options.position;
        title = options.title;
        rotate = options.rotate;
        icon = options.icon;
        extraInfo = options.extraInfo;
        zIndex = options.zIndex;
        anchorX = options.anchorX;
        anchorY = options.anchorY;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        map.overlayChanged();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        map.overlayChanged();
    }

    // Rotation in degrees, counter-clockwise.
    public float getRotate() {
        return rotate;
    }

    public void setRotate(float rotate) {
        this.rotate = rotate;
        map.overlayChanged();
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }

    public int getZIndex() {
        return zIndex;
    }
}
