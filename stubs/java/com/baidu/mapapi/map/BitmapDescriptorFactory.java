// Stand-in for the Baidu map SDK image factory (com.baidu.mapapi.map.BitmapDescriptorFactory), whose
// Android library does not run on the JVM. Icons are kept as resource ids, so they can be made
// before any Context exists (the activities make them in field initialisers).
package com.baidu.mapapi.map;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
