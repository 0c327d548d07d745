// Stand-in for the Baidu map SDK overlay (com.baidu.mapapi.map.Overlay), whose Android library does
// not run on the JVM. Something drawn on a BaiduMap (marker, polyline, circle or text) made from
// the options it was added with.
package com.baidu.mapapi.map;

public class Overlay {

    final BaiduMap map;
    private final OverlayOptions options;

    Overlay(BaiduMap map, OverlayOptions options) {
        this.map = map;
        this.options = options;
    }

    // The options this overlay was added with (MarkerOptions, PolylineOptions, CircleOptions or
    // TextOptions).
    public OverlayOptions getOptions() {
        return options;
    }

    // Takes this overlay (and its view) off the map; does nothing if it is already off.
    public void remove() {
        map.removeOverlay(this);
    }
}
