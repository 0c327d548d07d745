/*
 * Pairs a list of daily mileage entries with strings identifying the vehicle. MileInfo is a
 * non-static inner class, so each entry is created through an enclosing instance (outer.new
 * MileInfo()).
 */
package com.mivirex.sdxbd.db;

import java.util.ArrayList;

public class DayMileInfo {
	public ArrayList<MileInfo> data = new ArrayList<MileInfo>();
	public String car_id="";
	public String deviceno="";
	public String companyname="";
	public String devicetype="";
	
	public class MileInfo{
		public int miles=0;
		public String day_time="";
	}
}
