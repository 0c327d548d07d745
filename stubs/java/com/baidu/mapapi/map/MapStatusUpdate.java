// Stand-in for the Baidu map SDK camera change (com.baidu.mapapi.map.MapStatusUpdate), whose
// Android library does not run on the JVM. Carries the status values a change sets.
package com.baidu.mapapi.map;

public final class MapStatusUpdate {

    private final MapStatus status;

    MapStatusUpdate(MapStatus status) {
        this.status = status;
    }

    // The map status after this change is applied to current.
    MapStatus applyTo(MapStatus current) {
        return status.over(current);
    }
}
