/*
 * Converts dp to pixels with the screen density, adding 0.5 before truncating so the result
 * rounds: 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
 */
package com.mivirex.sdxbd.Unit;

import android.content.Context;

/**
 * 界面尺寸工具
 */
public class AndroidUtil {

    /**
     * dp 转为像素 (四舍五入)
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
