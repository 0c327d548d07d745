// Stand-in for the Baidu map SDK outline style (com.baidu.mapapi.map.Stroke), whose Android
// library does not run on the JVM. An outline width in pixels and an ARGB colour.
package com.baidu.mapapi.map;

public final class Stroke {

    public final int strokeWidth;
    public final int color;

    public Stroke(int strokeWidth, int color) {
        this.strokeWidth = strokeWidth;
        this.color = color;
    }
}
