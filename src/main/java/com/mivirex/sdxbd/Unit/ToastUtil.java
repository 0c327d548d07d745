/*
 * Both helpers create and show a toast at once on the given context; they differ only in how long
 * it stays on screen.
 */
package com.mivirex.sdxbd.Unit;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示信息工具
 */
public class ToastUtil {

    /**
     * 短时间的普通提示
     */
    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 长时间的提示 (服务器返回结果、错误信息)
     */
    public static void showErrorToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
