/*
 * Decodes a raw resource stream into a full-size bitmap, closes the stream, and wraps the bitmap
 * in a drawable built with the app's resources so its density matches.
 */
package com.mivirex.sdxbd.Unit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * 图片工具
 */
public class BitmapUtil {

    /**
     * 读取资源图片作为背景, 直接解码资源流以节省内存
     */
    public static Drawable getBGBitmap(Context context, int resId) {
        InputStream is = context.getResources().openRawResource(resId);
        // If decoding fails the bitmap is null and the returned drawable holds no image.
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
