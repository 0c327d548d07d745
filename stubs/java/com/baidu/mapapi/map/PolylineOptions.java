// Stand-in for the Baidu map SDK polyline builder (com.baidu.mapapi.map.PolylineOptions), whose
// Android library does not run on the JVM. Keeps a copy of the points, the width, colour and
// visibility.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PolylineOptions extends OverlayOptions {

    private List<LatLng> points = Collections.emptyList();
    private int width = 5;
    private int color = 0xFF000000;
    private boolean visible = true;

    // The points are copied, so later changes to the caller's list do not move the line.
    public PolylineOptions points(List<LatLng> points) {
        this.points = Collections.unmodifiableList(new ArrayList<LatLng>(points));
        return this;
    }

    public PolylineOptions width(int width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public boolean isVisible() {
        return visible;
    }
}
