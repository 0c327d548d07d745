/*
 * Pages a ViewPager through views built elsewhere, and setViews swaps in the list and tells the
 * pager to rebuild. Each page object is the view itself, added to the pager's container when shown
 * and removed when dropped.
 */
package com.mivirex.sdxbd;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页顶部配图区的页面适配器, 每页是一个已生成好的视图
 */
public class MYPagerAdapter extends PagerAdapter {

    private List<View> views = new ArrayList<View>();
    private Context context;

    public void setViews(List<View> views, Context context) {
        this.views = views;
        this.context = context;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity works because instantiateItem returns the very view it added.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        // The view must have no parent here, so destroyItem has to remove it before the same page
        // can be shown again.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
