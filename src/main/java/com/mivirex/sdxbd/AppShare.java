/*
 * Holds the app-wide session state: the logged-in user, that user's device list, a cached list of
 * the IDs of selected, unexpired devices, a token and a few flags. onCreate starts the Baidu map
 * SDK, Bugtags and JPush once per process, before any activity runs. Activities reach this state
 * by casting getApplicationContext(), as the two activities in this document do. setmDeviceInfo is
 * the only method here that rebuilds the selected-ID list, so getDeivceIDs reflects the selection
 * as it was at the last setmDeviceInfo call.
 */
package com.mivirex.sdxbd;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;
import com.bugtags.library.Bugtags;
import com.mivirex.sdxbd.db.DeviceInfo;
import com.mivirex.sdxbd.db.UserInfo;

import java.util.ArrayList;

public class AppShare extends Application {

    //用户基本信息
    private UserInfo mUserInfo = new UserInfo();

    //用户包含的设备信息(isbSelect=false 表示未被选中,true表示已被选中)
    private ArrayList<DeviceInfo> mDeviceInfo = new ArrayList<DeviceInfo>();

    /**
     * Has a getter but no setter, so it keeps this value for the life of the process.
     */
    private String pagename = "com.mivirex.sdxbd";

    private String appversion = "sdxbd";

    /**
     * These flags are only stored here and never read by this class; callers set them and read
     * them back through the accessors.
     */
    private boolean existSystem = false;

    private boolean firstSearch = true;

    private boolean FirstLoadDevices = true;

    private String token_key = "";

    //已选中且未过期的设备ID
    private ArrayList<String> deivceIDs = new ArrayList<String>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs here rather than in an activity so the map SDK is ready before any screen that uses
        // it is created.
        SDKInitializer.initialize(this);

        Bugtags.start("YOUR_BUGTAGS_APP_KEY", this, 0);

        //初始化极光推送
        initJPush();
    }

    /**
     * 初始化极光
     */
    public void initJPush() {
        //关闭调试模式
        JPushInterface.setDebugMode(false);
        //初始化
        JPushInterface.init(this);
    }

    public UserInfo getmUserInfo() {
        return mUserInfo;
    }

    public void setmUserInfo(UserInfo mUserInfo) {
        this.mUserInfo = mUserInfo;
    }

    public ArrayList<DeviceInfo> getmDeviceInfo() {
        return mDeviceInfo;
    }

    /**
     * 根据指定的DeviceID返回DeviceInfo
     * 找不到对应设备时返回一个新建的空DeviceInfo
     *
     * @param deviceid
     */
    public DeviceInfo getCurrentDeviceInfo(int deviceid) {

        // The default result is a freshly built DeviceInfo, not null, so callers never get null.
        // For example, with devices 5 and 9 loaded, asking for 7 returns the new empty object.
        DeviceInfo value = new DeviceInfo();
        int il = mDeviceInfo.size();
        for (int i = 0; i < il; i++) {
            // The break means the first matching entry wins if two devices share an ID.
            if (mDeviceInfo.get(i).getDeviceid() == deviceid) {
                value = mDeviceInfo.get(i);
                break;
            }
        }
        return value;
    }

    public void setmDeviceInfo(ArrayList<DeviceInfo> mDeviceInfo) {
        // Keeps the caller's list itself and derives deivceIDs from it right now; later changes to
        // isbSelect or expiry on these items do not update deivceIDs until this setter is called
        // again.
        this.mDeviceInfo = mDeviceInfo;
        ArrayList<String> mlist = new ArrayList<String>();
        for (int i = 0; i < mDeviceInfo.size(); i++) {
            //筛选被选中的，并且没有过期的设备
            if (mDeviceInfo.get(i).isbSelect() && !mDeviceInfo.get(i).isExpired()) {
                // Each ID is turned into text by string concatenation, so device 12 becomes "12".
                mlist.add(mDeviceInfo.get(i).getDeviceid() + "");
            }
        }
        this.deivceIDs = mlist;
    }

    /**
     * Unlike getDeivceIDs, builds a new list on every call and includes every device, whether or
     * not it is selected or expired.
     */
    public ArrayList<String> getAllDeivceIDs() {
        ArrayList<String> mlist = new ArrayList<String>();
        for (int i = 0; i < mDeviceInfo.size(); i++) {
            mlist.add(mDeviceInfo.get(i).getDeviceid() + "");
        }
        return mlist;
    }

    public String getPagename() {
        return pagename;
    }

    public boolean isExistSystem() {
        return existSystem;
    }

    public void setExistSystem(boolean existSystem) {
        this.existSystem = existSystem;
    }

    public boolean isFirstSearch() {
        return firstSearch;
    }

    public void setFirstSearch(boolean firstSearch) {
        this.firstSearch = firstSearch;
    }

    public String getToken_key() {
        return token_key;
    }

    public void setToken_key(String token_key) {
        this.token_key = token_key;
    }

    public String getAppversion() {
        return appversion;
    }

    public void setAppversion(String appversion) {
        this.appversion = appversion;
    }

    public boolean isFirstLoadDevices() {
        return FirstLoadDevices;
    }

    public void setFirstLoadDevices(boolean firstLoadDevices) {
        FirstLoadDevices = firstLoadDevices;
    }

    /**
     * Returns the stored list object itself, not a copy.
     */
    public ArrayList<String> getDeivceIDs() {
        return deivceIDs;
    }
}
