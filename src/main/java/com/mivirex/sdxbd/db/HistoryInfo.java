/*
 * Mutable bean for one historical position of a device: time, description, speed, direction, two
 * coordinate pairs, a status string and an equipment string.
 */
package com.mivirex.sdxbd.db;

public class HistoryInfo {
	/**
	 * This field has no initializer, so it stays null until setLocation_time is called. The other
	 * String fields start as "".
	 */
	String location_time;
	int deviceid=0;
	String location_desc = "";
	/**
	 * Speed and direction are plain ints; no unit conversion or range check happens here.
	 */
	int speed = 0 ;
	int direction = 0;
	/**
	 * Both coordinate pairs are stored exactly as given; this class never derives one pair from
	 * the other.
	 */
	double real_x = 0.00;
	double real_y = 0.00;
	double def_x = 0.00;
	double def_y = 0.00;
	String status = "";
	String equipment = "";
	
	public String getLocation_time() {
		return location_time;
	}
	
	public void setLocation_time(String location_time) {
		this.location_time = location_time;
	}
	
	public String getLocation_desc() {
		return location_desc;
	}
	
	public void setLocation_desc(String location_desc) {
		this.location_desc = location_desc;
	}
	
	public int getDeviceid() {
		return deviceid;
	}
	
	public void setDeviceid(int deviceid) {
		this.deviceid = deviceid;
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
	
	public String getStatus() {
		return status;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	public String getEquipment() {
		return equipment;
	}
	
	public void setEquipment(String equipment) {
		this.equipment = equipment;
	}
}
