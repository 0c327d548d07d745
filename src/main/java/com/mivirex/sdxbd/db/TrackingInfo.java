package com.mivirex.sdxbd.db;

/**
 * 设备最近一次的定位信息
 * 字符串字段默认为空串, 未取到定位的设备也能正常显示
 */
public class TrackingInfo {
    private String location_time = "";  //位置时间
    private double real_x = 0;          //真实经度
    private double real_y = 0;          //真实纬度
    private double def_x = 0;           //偏差后经度(地图坐标)
    private double def_y = 0;           //偏差后纬度(地图坐标)
    private int speed = 0;              //速度
    private int direction = 0;          //方向
    private String status = "";         //状态(含G05表示ACC开)
    private boolean online = false;     //是否在线
    private String location = "";       //地址

    public String getLocation_time() {
        return location_time;
    }

    public void setLocation_time(String location_time) {
        this.location_time = location_time;
    }

    public double getReal_x() {
        return real_x;
    }

    public void setReal_x(double real_x) {
        this.real_x = real_x;
    }

    public double getReal_y() {
        return real_y;
    }

    public void setReal_y(double real_y) {
        this.real_y = real_y;
    }

    public double getDef_x() {
        return def_x;
    }

    public void setDef_x(double def_x) {
        this.def_x = def_x;
    }

    public double getDef_y() {
        return def_y;
    }

    public void setDef_y(double def_y) {
        this.def_y = def_y;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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
