/*
 * Holds one settings row as three strings that all start empty, so an untouched row shows a blank
 * title instead of failing on null; the setters store values exactly as given.
 */
package com.mivirex.sdxbd.db;

/**
 * 设置列表的一行: 标题, 描述(报警设置中为开关标识 "1"/"0"), 类型(报警类型 A01..A08)
 */
public class SettingInfo {
    private String title = "";
    private String desc = "";
    private String type = "";

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
