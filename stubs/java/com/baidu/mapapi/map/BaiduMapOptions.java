// Stand-in for the Baidu map SDK map options (com.baidu.mapapi.map.BaiduMapOptions), whose Android
// library does not run on the JVM. Keeps the starting status and control switches it is given.
package com.baidu.mapapi.map;

public class BaiduMapOptions {

    private MapStatus mapStatus;
    private boolean compassEnabled = true;
    private boolean zoomControlsEnabled = true;

    public BaiduMapOptions mapStatus(MapStatus mapStatus) {
        this.mapStatus = mapStatus;
        return this;
    }

    public BaiduMapOptions compassEnabled(boolean enabled) {
        this.compassEnabled = enabled;
        return this;
    }

    public BaiduMapOptions zoomControlsEnabled(boolean enabled) {
        this.zoomControlsEnabled = enabled;
        return this;
    }

    MapStatus getMapStatus() {
        return mapStatus;
    }
}
