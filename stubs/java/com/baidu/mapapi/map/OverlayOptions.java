// Stand-in for the Baidu map SDK overlay builder base (com.baidu.mapapi.map.OverlayOptions), whose
// Android library does not run on the JVM. Each kind of options makes its overlay when added to a
// map.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

    OverlayOptions() {
    }

    // The overlay these options describe, on the given map.
    Overlay newOverlay(BaiduMap map) {
        return new Overlay(map, this);
    }
}
