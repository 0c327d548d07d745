/*
 * Mutable bean for one device: identity, group, service fields, the last tracking record, an
 * online flag and a selection flag. isExpired and getExpiredDays derive their result from the
 * expired date string. They parse it with DateUtil as ending at 23:59:59 and compare it with
 * DateUtil.getSystemTime2(). An empty expired string means no expiry date: isExpired returns false
 * and getExpiredDays returns 90.
 */
package com.mivirex.sdxbd.db;

import com.mivirex.sdxbd.Unit.DateUtil;

import java.util.Date;

public class DeviceInfo {
    private boolean bSelect = false;
    /**
     * Starts at -1 rather than 0.
     */
    private int deviceid = -1;
    private String licenseplate = "";
    private String snno = "";
    private String deviceno = "";
    private String simcard = "";
    private String subordinate_type = "";
    private String devicetype = "";
    private String groupid = "";
    private String groupname = "";
    private String body_color = "";
    private String brand = "";

    /**
     * service_status and service_type default to "0" rather than "".
     */
    private String service_status = "0";
    /**
     * Expected to be a date text that DateUtil.parseDate accepts once " 23:59:59" is appended.
     * Empty means no expiry date.
     */
    private String expired = "";
    private String service_type = "0";
    private String remarks = "";
    
    /**
     * Starts as a new TrackingInfo, so the getter returns a non-null object until the setter
     * replaces it.
     */
    private TrackingInfo lastTrackingInfo = new TrackingInfo();
    private boolean online = false;

    public boolean isbSelect() {
        return bSelect;
    }

    public void setbSelect(boolean bSelect) {
        this.bSelect = bSelect;
    }

    public int getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(int deviceid) {
        this.deviceid = deviceid;
    }

    public String getLicenseplate() {
        return licenseplate;
    }

    public void setLicenseplate(String licenseplate) {
        this.licenseplate = licenseplate;
    }

    public String getSnno() {
        return snno;
    }

    public void setSnno(String snno) {
        this.snno = snno;
    }

    public String getDeviceno() {
        return deviceno;
    }

    public void setDeviceno(String deviceno) {
        this.deviceno = deviceno;
    }

    public String getSimcard() {
        return simcard;
    }

    public void setSimcard(String simcard) {
        this.simcard = simcard;
    }

    public String getSubordinate_type() {
        return subordinate_type;
    }

    public void setSubordinate_type(String subordinate_type) {
        this.subordinate_type = subordinate_type;
    }

    public String getDevicetype() {
        return devicetype;
    }

    public void setDevicetype(String devicetype) {
        this.devicetype = devicetype;
    }

    public String getService_status() {
        return service_status;
    }

    public void setService_status(String service_status) {
        this.service_status = service_status;
    }

    public String getExpired() {
        return expired;
    }

    public void setExpired(String expired) {
        this.expired = expired;
    }

    public String getService_type() {
        return service_type;
    }

    public void setService_type(String service_type) {
        this.service_type = service_type;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public String getBody_color() {
        return body_color;
    }

    public void setBody_color(String body_color) {
        this.body_color = body_color;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public TrackingInfo getLastTrackingInfo() {
        return lastTrackingInfo;
    }

    public void setLastTrackingInfo(TrackingInfo lastTrackingInfo) {
        this.lastTrackingInfo = lastTrackingInfo;
    }

    public String getGroupid() {
        return groupid;
    }

    public void setGroupid(String groupid) {
        this.groupid = groupid;
    }

    public String getGroupname() {
        return groupname;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
    
    public boolean isExpired()
    {
    	// An empty string short-circuits before parsing. A null value, left by setExpired(null),
    	// throws NullPointerException here.
    	if(expired.length()<=0)
    		return false;
    	
    	// Appending the day's last second keeps the whole expiry day valid: an expiry on day D
    	// only counts as passed after 23:59:59 of D.
    	Date expiredTime = DateUtil.parseDate(expired+" 23:59:59");
		Date today = DateUtil.getSystemTime2();
 		long timeRemain=expiredTime.getTime()-today.getTime();
		
 		// A zero remainder, meaning exactly the end instant, already counts as expired.
 		if(timeRemain<=0)
       	 	return true;
		
		return false;
    }
    
    public int getExpiredDays()
    {
    	// With no expiry date the method reports 90 days rather than a computed value.
    	if(expired.length()<=0)
    		return 90;
    	
    	Date expiredTime = DateUtil.parseDate(expired+" 23:59:59");
		Date today = DateUtil.getSystemTime2();
 		// Long division truncates toward zero. 36 hours left gives 1 and 20 hours left gives 0. 20
 		// hours past the end also gives 0, not -1; only a full day past gives -1.
 		int daysRemain=(int) ((expiredTime.getTime()-today.getTime())/(1000 * 60 * 60 * 24));
		
		return daysRemain;
    }
}
