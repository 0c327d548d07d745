/*
 * Extends HistoryInfo with an online flag, false by default, and an address text.
 */
package com.mivirex.sdxbd.db;

/**
 * 设备最近一次的定位信息: 历史定位点的各项, 加上在线状态和地址
 * 字符串字段默认为空串, 未取到定位的设备也能正常显示
 */
public class TrackingInfo extends HistoryInfo {
    private boolean online = false;     //是否在线
    private String location = "";       //地址

    public TrackingInfo() {
        // Resets the inherited location_time field to an empty string whenever an instance is
        // built.
        location_time = "";
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
