// Stand-in for the Baidu map SDK text-label builder (com.baidu.mapapi.map.TextOptions), whose
// Android library does not run on the JVM. Keeps the text, its position, size (pixels), colours
// and rotation (degrees, counter-clockwise).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class TextOptions extends OverlayOptions {

    private String text;
    private LatLng position;
    private int fontSize = 12;
    private int fontColor = 0xFF000000;
    private int bgColor;
    private float rotate;

    public TextOptions text(String text) {
        this.text = text;
        return this;
    }

    public TextOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public TextOptions fontSize(int fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    public TextOptions fontColor(int fontColor) {
        this.fontColor = fontColor;
        return this;
    }

    public TextOptions bgColor(int bgColor) {
        this.bgColor = bgColor;
        return this;
    }

    public TextOptions rotate(float rotate) {
        this.rotate = rotate;
        return this;
    }

    public String getText() {
        return text;
    }

    public LatLng getPosition() {
        return position;
    }

    public int getFontSize() {
        return fontSize;
    }

    public int getFontColor() {
        return fontColor;
    }

    public int getBgColor() {
        return bgColor;
    }

    public float getRotate() {
        return rotate;
    }
}
