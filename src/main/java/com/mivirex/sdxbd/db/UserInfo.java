/*
 * Plain holder for the signed-in user's fields, each with a setter; the id starts at -1 while the
 * strings start empty and the login flag false until set.
 */
package com.mivirex.sdxbd.db;

/**
 * 当前登录用户的基本信息
 * usertype: "3" 普通用户, "4" 以设备登录, 其他为管理员
 */
public class UserInfo {
    /**
     * Stays -1 until setUserid is called, so -1 marks an id that was never filled in.
     */
    private int userid = -1;
    private String username = "";
    private String password = "";
    private String nickname = "";
    private String usertype = "";
    private boolean loginFlag = false;

    public int getUserid() {
        return userid;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUsertype() {
        return usertype;
    }

    public void setUsertype(String usertype) {
        this.usertype = usertype;
    }

    public void setLoginFlag(boolean loginFlag) {
        this.loginFlag = loginFlag;
    }
}
