// Stand-in for the Baidu map SDK marker image (com.baidu.mapapi.map.BitmapDescriptor), whose
// Android library does not run on the JVM. Refers to a drawable resource; nothing is loaded until
// the map shows it.
package com.baidu.mapapi.map;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    // The drawable resource id this image was made from.
    public int getResourceId() {
        return resourceId;
    }
}
