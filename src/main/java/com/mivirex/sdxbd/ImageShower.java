/*
 * Builds its only view in code rather than from a layout: a full-screen ImageView on black that
 * scales the drawable to fit inside the screen with its proportions kept. A tap anywhere on the
 * image ends the activity.
 */
package com.mivirex.sdxbd;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 显示大图: 全屏显示 intent 中 "appimg" 指定的图片资源, 点击关闭
 */
public class ImageShower extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A missing extra yields 0, in which case no image is set and the screen stays plain black
        // until tapped.
        int resId = getIntent().getIntExtra("appimg", 0);
        if (resId != 0) {
            imageView.setImageResource(resId);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击关闭
                finish();
            }
        });
        setContentView(imageView);
    }
}
