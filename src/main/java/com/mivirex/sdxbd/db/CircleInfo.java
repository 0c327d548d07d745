/*
 * Mutable bean for a circular area: an int id, a name, two coordinate pairs (real_x/real_y and
 * def_x/def_y) and a radius, all starting at zero or "".
 */
package com.mivirex.sdxbd.db;

public class CircleInfo {
 int areaid=0;
 String areaname="";
 /**
  * The two coordinate pairs are stored independently. Nothing here converts one into the other or
  * keeps them consistent, so callers must set both.
  */
 double real_x=0.00;
 double real_y=0.00;
 double def_x=0.00;
 double def_y=0.00;
 double radius=0.00;

 public int getAreaid() {
  return areaid;
 }

 public void setAreaid(int areaid) {
  this.areaid = areaid;
 }

 public String getAreaname() {
  return areaname;
 }

 public void setAreaname(String areaname) {
  this.areaname = areaname;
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

 public double getRadius() {
  return radius;
 }

 public void setRadius(double radius) {
  this.radius = radius;
 }
}
