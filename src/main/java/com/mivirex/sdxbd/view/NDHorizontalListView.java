/*
 * Lays a ListAdapter's items out left to right inside a single horizontal LinearLayout, which is
 * the one child the scroll view holds. setAdapter moves a data-set observer from the old adapter
 * to the new one and rebuilds. Any later change or invalidation of the adapter rebuilds again,
 * each time discarding all item views and asking the adapter for fresh ones.
 */
package com.mivirex.sdxbd.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * 横向列表: 把适配器的每一项从左到右排成一行, 可横向滚动
 * 适配器数据变化时重新生成各项
 */
public class NDHorizontalListView extends HorizontalScrollView {

    private LinearLayout container;
    private ListAdapter mAdapter;

    /**
     * Both callbacks do a full rebuild, since the row keeps no per-position state to update.
     */
    private DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillItems();
        }

        @Override
        public void onInvalidated() {
            fillItems();
        }
    };

    public NDHorizontalListView(Context context) {
        this(context, null);
    }

    public NDHorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        addView(container, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            // Detaching from the previous adapter stops its changes from rebuilding this row after
            // it has been replaced.
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        fillItems();
    }

    /* 按适配器内容生成各项, 每项占满列表高度 */
    private void fillItems() {
        container.removeAllViews();
        if (mAdapter == null) {
            return;
        }
        for (int i = 0; i < mAdapter.getCount(); i++) {
            // Passing null as convertView makes the adapter create every item anew, because the
            // old children were just removed.
            View child = mAdapter.getView(i, null, container);
            container.addView(child, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }
}
