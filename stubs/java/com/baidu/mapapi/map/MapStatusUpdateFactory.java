// Stand-in for the Baidu map SDK camera-change factory (com.baidu.mapapi.map.MapStatusUpdateFactory),
// whose Android library does not run on the JVM.
package com.baidu.mapapi.map;

public final class MapStatusUpdateFactory {

    private MapStatusUpdateFactory() {
    }

    // A change that sets the values the given status has (centre, zoom, overlook); values the
    // status leaves unset keep the map's current ones.
    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return new MapStatusUpdate(status);
    }
}
