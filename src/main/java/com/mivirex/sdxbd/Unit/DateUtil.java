/*
 * Formats and parses date-time strings with the two patterns held as constants, building a new
 * SimpleDateFormat on each call, and measures gaps between dates in whole minutes. Every parse
 * path ends in parseDate(String, String), which maps a null input or an unparsable string to null.
 */
package com.mivirex.sdxbd.Unit;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期时间工具
 * 时间格式: yyyy-MM-dd HH:mm:ss (也可解析不补零的字段, 如 2024-5-6 9:5:7)
 */
@SuppressLint("SimpleDateFormat")
public class DateUtil {

    public static final String FORMAT_TIME = "yyyy-MM-dd HH:mm:ss";
    public static final String FORMAT_TIME2 = "yyyy/MM/dd HH:mm:ss";

    /**
     * 当前系统时间的字符串, 格式 yyyy-MM-dd HH:mm:ss
     */
    public static String getSystemTime() {
        return new SimpleDateFormat(FORMAT_TIME).format(new Date());
    }

    /**
     * 当前系统时间
     */
    public static Date getSystemTime2() {
        return new Date();
    }

    /**
     * 按 yyyy-MM-dd HH:mm:ss 解析, 失败返回 null
     */
    public static Date parseDate(String strDate) {
        return parseDate(strDate, FORMAT_TIME);
    }

    /**
     * 按 yyyy/MM/dd HH:mm:ss 解析, 失败返回 null
     */
    public static Date parseDate2(String strDate) {
        return parseDate(strDate, FORMAT_TIME2);
    }

    /**
     * 按指定格式解析, 失败返回 null
     */
    public static Date parseDate(String strDate, String pattern) {
        if (strDate == null) {
            return null;
        }
        try {
            // Surrounding whitespace is trimmed first, and parse reads from the start of the
            // string without requiring every character to be consumed.
            return new SimpleDateFormat(pattern).parse(strDate.trim());
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 两个时间相差的分钟数 (endDate - startDate)
     */
    public static long getDiffTime(Date startDate, Date endDate) {
        // Both dates must be non-null; the millisecond gap is divided by 60000 and truncated
        // toward zero, so 90 seconds gives 1 and minus 90 seconds gives -1.
        return (endDate.getTime() - startDate.getTime()) / (1000 * 60);
    }
}
