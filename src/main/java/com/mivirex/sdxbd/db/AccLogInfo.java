/*
 * Holds one device's stop-and-drive record as a mutable bean: an int device id plus eight String
 * fields for stop and drive times, durations, mileage and location. Each getter returns its field
 * as stored and each setter overwrites it with no checks or conversion.
 */
package com.mivirex.sdxbd.db;

public class AccLogInfo {
 /**
  * Defaults to 0. Every String field below defaults to "", so a getter returns null only if a
  * setter was given null.
  */
 int deviceid=0;
 String stop_time="";
 /**
  * Durations and mileage are kept as text, so callers must parse them before doing any arithmetic.
  * An empty string means the value was never set.
  */
 String continued_stop_minutes="";
 String location="";
 String end_time="";
 String begin_driving_time="";
 String continued_driving_minutes="";
 String continued_driving_mileages="";
 String begin_stop_time="";

 public int getDeviceid() {
  return deviceid;
 }

 public void setDeviceid(int deviceid) {
  this.deviceid = deviceid;
 }

 public String getStop_time() {
  return stop_time;
 }

 public void setStop_time(String stop_time) {
  this.stop_time = stop_time;
 }

 public String getContinued_stop_minutes() {
  return continued_stop_minutes;
 }

 public void setContinued_stop_minutes(String continued_stop_minutes) {
  this.continued_stop_minutes = continued_stop_minutes;
 }

 public String getLocation() {
  return location;
 }

 public void setLocation(String location) {
  this.location = location;
 }

 public String getEnd_time() {
  return end_time;
 }

 public void setEnd_time(String end_time) {
  this.end_time = end_time;
 }

 public String getBegin_driving_time() {
  return begin_driving_time;
 }

 public void setBegin_driving_time(String begin_driving_time) {
  this.begin_driving_time = begin_driving_time;
 }

 public String getContinued_driving_minutes() {
  return continued_driving_minutes;
 }

 public void setContinued_driving_minutes(String continued_driving_minutes) {
  this.continued_driving_minutes = continued_driving_minutes;
 }

 public String getContinued_driving_mileages() {
  return continued_driving_mileages;
 }

 public void setContinued_driving_mileages(String continued_driving_mileages) {
  this.continued_driving_mileages = continued_driving_mileages;
 }

 public String getBegin_stop_time() {
  return begin_stop_time;
 }

 public void setBegin_stop_time(String begin_stop_time) {
  this.begin_stop_time = begin_stop_time;
 }
}
