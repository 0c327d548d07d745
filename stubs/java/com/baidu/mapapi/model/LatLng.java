// Stand-in for the Baidu map SDK coordinate type (com.baidu.mapapi.model.LatLng), whose Android
// library does not run on the JVM. A plain latitude/longitude pair in degrees.
package com.baidu.mapapi.model;

public class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "LatLng(" + latitude + "," + longitude + ")";
    }
}
