/*
 * Mutable bean for one alarm message: device id and plate as text, alarm time, two type strings,
 * content, description and a read flag. No field has an initializer, so every String starts as
 * null and read starts as false until a setter runs.
 */
package com.mivirex.sdxbd.db;

public class MessageInfo {
    /**
     * The device id is held as a String here, unlike the int ids in the other beans, so any
     * comparison with those needs a conversion.
     */
    private String deviceid;
    private String lisenceplate;
    private String alarmtime;
    private String alarmtype;
    private String alarmtype2;  //类型2
    private String alarmcontent;
    private String alarmdesc;
    /**
     * Starts false; setRead is the only way to change it.
     */
    private boolean read;

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public String getLisenceplate() {
        return lisenceplate;
    }

    public void setLisenceplate(String lisenceplate) {
        this.lisenceplate = lisenceplate;
    }

    public String getAlarmtime() {
        return alarmtime;
    }

    public void setAlarmtime(String alarmtime) {
        this.alarmtime = alarmtime;
    }

    public String getAlarmtype() {
        return alarmtype;
    }

    public void setAlarmtype(String alarmtype) {
        this.alarmtype = alarmtype;
    }

    public String getAlarmcontent() {
        return alarmcontent;
    }

    public void setAlarmcontent(String alarmcontent) {
        this.alarmcontent = alarmcontent;
    }

    public String getAlarmdesc() {
        return alarmdesc;
    }

    public void setAlarmdesc(String alarmdesc) {
        this.alarmdesc = alarmdesc;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getAlarmtype2() {
        return alarmtype2;
    }

    public void setAlarmtype2(String alarmtype2) {
        this.alarmtype2 = alarmtype2;
    }
}
