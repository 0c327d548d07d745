/*
 * Static helpers for string checks, device and app lookups, time formatting, hashing and alarm
 * text. Input checks come in three forms: isRight and isRight3 reject a fixed set of characters
 * and show a toast, while isRight2 rejects the same set as isRight without one. getImei and
 * getWifiMac return an empty string when their lookup throws, and GetVersion returns "Unknown"
 * when the package is not found. getMD5 chains four passes of the private MD5 helper, and
 * parseAlarmStatus rewrites alarm codes into Chinese labels.
 */
package com.mivirex.sdxbd.Unit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("SimpleDateFormat")
public class StringUtil {

    public static StringUtil util;

    public static final String FROM = "from_which_acticity";

    public static final int MSG_SNCODE = 10;

    /**
     * Returns true only when the string is non-null and has a character other than whitespace, so
     * "  " counts as empty.
     */
    public static boolean isNotEmpty(String str) {
        return !(str == null || "".equals(str.trim()));
    }

    /**
     * Returns false and shows a toast when any listed character occurs anywhere in str; for
     * example "ab c" fails on the space. str must be non-null.
     */
    public static boolean isRight(Context context, String str) {

        if (str.contains(" ") || str.contains(":") || str.contains("'")
                || str.contains("^") || str.contains(",")
                || str.contains("\"") || str.contains("*") || str.contains("#")
                || str.contains("$") || str.contains("%") || str.contains("&")
                || str.contains("{") || str.contains("}") || str.contains("[")
                || str.contains("]")) {
            ToastUtil.showToast(context, "输入非法字符 (, \" * # $ % & [ ] { } 空格 : \' ^)");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Uses the same check as isRight but also rejects "." and "?", so "v1.2" fails here but passes
     * isRight.
     */
    public static boolean isRight3(Context context, String str) {
        if (str.contains(" ") || str.contains(":") || str.contains("'")
                || str.contains("^") || str.contains(",")
                || str.contains("\"") || str.contains("*") || str.contains("#")
                || str.contains("$") || str.contains("%") || str.contains("&")
                || str.contains("{") || str.contains("}") || str.contains("[")
                || str.contains("]") || str.contains(",") || str.contains(".")
                || str.contains("?")) {
            ToastUtil.showToast(context, "输入非法字符 (, \" * # $ % & [ ] { } 空格 : \' ^)");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Uses the same character set as isRight but returns false without showing a toast.
     */
    public static boolean isRight2(Context context, String str) {

        if (str.contains(" ") || str.contains(":") || str.contains("'")
                || str.contains("^") || str.contains(",")
                || str.contains("\"") || str.contains("*") || str.contains("#")
                || str.contains("$") || str.contains("%") || str.contains("&")
                || str.contains("{") || str.contains("}") || str.contains("[")
                || str.contains("]")) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isEmpty(String str) {
        return (str == null || "".equals(str.trim()));
    }

    /**
     * Gives the same result as isEmpty: null, zero length and whitespace only all return true.
     */
    public static boolean isEmptys(String str) {
        if (str == null) {
            return true;
        }
        return str.length() == 0 ? true : str.trim().length() == 0 ? true
                : false;
    }

    public static boolean isValidTagAndAlias(String s) {

        // Accepts CJK characters in U+4E00–U+9FA5, ASCII letters and digits, underscore and
        // hyphen; the {0,} quantifier lets the empty string match.
        Pattern p = Pattern.compile("^[\u4E00-\u9FA50-9a-zA-Z_-]{0,}$");

        Matcher m = p.matcher(s);

        return m.matches();

    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // When there is no active network this is null, which is reported as not connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }

    @SuppressLint("MissingPermission")
    public static String getImei(Context mContext) {
        // This stays empty if the service lookup or getDeviceId throws; otherwise getDeviceId's
        // value is returned as is.
        String imei = "";
        try {
            final TelephonyManager tm = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        } catch (Exception ex) {
            Log.e("", ex.getMessage());
        }
        return imei;
    }

    /*
     * get the wifi mac address
     */
    public static String getWifiMac(Context mContext) {
        String mac = "";
        try {
            final WifiManager wm = (WifiManager) mContext
                    .getSystemService(Context.WIFI_SERVICE);
            final WifiInfo info = wm.getConnectionInfo();
            mac = info.getMacAddress();
        } catch (Exception ex) {
            Log.e("", ex.getMessage());
        }
        return mac;
    }

    /*
     * get the software version number
     */
    public static String GetVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // Flag 0 requests no extra package data, and only versionName is read.
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "Unknown";
        }
    }

    public static String getDeviceId(Context context) {
        return JPushInterface.getUdid(context);
    }

    /**
     * Replaces each {index} placeholder with the matching argument's toString; for example
     * format("{0} km/{1}", 5, "h") gives "5 km/h". Placeholders without an argument stay in the
     * text, and every argument must be non-null.
     */
    public static String format(String format, Object... args) {
        for (int index = 0; index < args.length; ++index) {
            format = format.replace("{" + index + "}", args[index].toString());
        }
        return format;
    }

    public static String converTime(String utcTime, TimeZone zone) {
        long timestamp;
        // The input must match yyyyMMddHHmmss and is read as GMT; the result drops the seconds and
        // is rendered in the given zone.
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        SimpleDateFormat currentFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm");

        // A null input formats the current time in zone.
        if (utcTime == null) {
            timestamp = System.currentTimeMillis();
        } else {
            try {
                utcFormat.setTimeZone(TimeZone.getTimeZone("GMT00:00"));
                timestamp = utcFormat.parse(utcTime).getTime();
            } catch (Exception e) {
                timestamp = System.currentTimeMillis();
                currentFormat.setTimeZone(TimeZone.getDefault());
                return currentFormat.format(timestamp);
            }
        }

        currentFormat.setTimeZone(zone);
        String currentTime = currentFormat.format(timestamp);
        // The log reports the zone used for parsing, not the output zone.
        Log.e("current zone:", "id=" + utcFormat.getTimeZone().getID()
                + "  name=" + utcFormat.getTimeZone().getDisplayName());
        return currentTime;
    }

    /**
     * Hashes the UTF-8 bytes and writes each digest byte as two lowercase hex digits, padding with
     * 0 when toHexString gives one digit; for example 0x0A becomes "0a", so a successful result
     * has 32 characters. Either checked exception yields an empty string.
     */
    private static String MD5(String strSrc) {
        try {
            StringBuffer result = new StringBuffer();
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(strSrc.getBytes("UTF-8"));
            byte[] temp = md5.digest();
            for (int i = 0; i < temp.length; i += 1) {
                if (Integer.toHexString(0xFF & temp[i]).length() == 1) {
                    result.append("0").append(Integer.toHexString(0xFF & temp[i]));
                } else {
                    result.append(Integer.toHexString(0xFF & temp[i]));
                }
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Applies MD5 four times, and each pass hashes the 32-character hex text of the previous pass
     * rather than the raw digest bytes.
     */
    public static String getMD5(String payload) {
        String result = payload;
        result = MD5(result);
        result = MD5(result);
        result = MD5(result);
        result = MD5(result);
        return result;
    }

    /**
     * 字符串替换
     */
    public static String parseAlarmStatus(String alarmStatus) {
        // Any text containing help! is returned untouched, with no codes replaced.
        if (alarmStatus.contains("help!")) {
            return alarmStatus;
        }
        // Every occurrence of each code is replaced; for example "A01,A14" becomes "服务到期报警,超速报警".
        // A05 and A10 both map to the same 震动报警 label.
        if (alarmStatus.contains("A01")) {
            alarmStatus = alarmStatus.replace("A01", "服务到期报警");
        }
        if (alarmStatus.contains("A02")) {
            alarmStatus = alarmStatus.replace("A02", "离线报警");
        }
        if (alarmStatus.contains("A03")) {
            alarmStatus = alarmStatus.replace("A03", "低压报警");
        }
        if (alarmStatus.contains("A04")) {
            alarmStatus = alarmStatus.replace("A04", "剪线报警");
        }
        if (alarmStatus.contains("A05")) {
            alarmStatus = alarmStatus.replace("A05", "震动报警");
        }
        if (alarmStatus.contains("A06")) {
            alarmStatus = alarmStatus.replace("A06", "驶出电子围栏报警");
        }
        if (alarmStatus.contains("A07")) {
            alarmStatus = alarmStatus.replace("A07", "驶入电子围栏报警");
        }
        if (alarmStatus.contains("A09")) {
            alarmStatus = alarmStatus.replace("A09", "位移报警");
        }
        if (alarmStatus.contains("A10")) {
            alarmStatus = alarmStatus.replace("A10", "震动报警");
        }
        if (alarmStatus.contains("A11")) {
            alarmStatus = alarmStatus.replace("A11", "劫警报警");
        }
        if (alarmStatus.contains("A12")) {
            alarmStatus = alarmStatus.replace("A12", "非法点火报警");
        }
        if (alarmStatus.contains("A13")) {
            alarmStatus = alarmStatus.replace("A13", "非法开门报警");
        }
        if (alarmStatus.contains("A14")) {
            alarmStatus = alarmStatus.replace("A14", "超速报警");
        }
        if (alarmStatus.contains("A15")) {
            alarmStatus = alarmStatus.replace("A15", "雷达码头报警");
        }
        if (alarmStatus.contains("A16")) {
            alarmStatus = alarmStatus.replace("A16", "停车超长报警");
        }
        if (alarmStatus.contains("A17")) {
            alarmStatus = alarmStatus.replace("A17", "危险点报警");
        }
        if (alarmStatus.contains("A18")) {
            alarmStatus = alarmStatus.replace("A18", "低电量报警");
        }

        if (alarmStatus.contains("A30")) {
            alarmStatus = alarmStatus.replace("A30", "异常停车报警");
        }
        return alarmStatus;
    }

    /**
     * Note that: API versions 1 to 11 have no Bundle.getString overload that
     * returns a default value if there's no mapping for the key.
     */
    public static String getStringFromBundle(Bundle bundle, String id,
                                             String defValue) {
        String value = defValue;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) { // < API 12
            value = bundle.getString(id);
            if (null == value) {
                value = defValue;
            }
        } else {
            value = bundle.getString(id, defValue);
        }
        return value;
    }
}
