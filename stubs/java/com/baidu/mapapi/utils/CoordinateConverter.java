// Stand-in for the Baidu map SDK coordinate converter (com.baidu.mapapi.utils.CoordinateConverter),
// whose Android library does not run on the JVM. The stand-in map draws every coordinate system
// alike, so convert() hands back the input point unchanged, whatever source type was given.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {

    // Coordinate systems a source point can be given in.
    public enum CoordType {
        GPS
    }

    private CoordType from;
    private LatLng coord;

    public CoordinateConverter from(CoordType from) {
        this.from = from;
        return this;
    }

    public CoordinateConverter coord(LatLng coord) {
        this.coord = coord;
        return this;
    }

    // Returns the point given to coord(), unchanged.
    public LatLng convert() {
        return coord;
    }
}
