/*
 * Feeds a ListView of settings rows from a caller-supplied list of SettingInfo: the row count and
 * items come straight from that list, and each row shows the item's title, an empty detail text
 * and a right arrow. The list is held by reference, so later changes to it show once the list view
 * refreshes.
 */
package com.mivirex.sdxbd.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivirex.sdxbd.R;
import com.mivirex.sdxbd.db.SettingInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 菜单列表: 每行显示一个SettingInfo的标题和右侧箭头
 */
@SuppressLint({ "ViewHolder", "InflateParams" })
public class ItemUserInfoAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    List<SettingInfo> lst = new ArrayList<SettingInfo>();

    // Keeps the caller's list itself rather than a copy, replacing the empty ArrayList the field
    // starts with.
    public ItemUserInfoAdapter(Context context, List<SettingInfo> lst) {
        this.lst = lst;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return lst.size();
    }

    @Override
    public Object getItem(int position) {
        return lst.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated for every position and convertView is not reused, so no text or
        // arrow state carries over between rows.
        convertView = inflater.inflate(R.layout.list_item_alarmsetting, null);
        TextView itemName = (TextView) convertView.findViewById(R.id.itemName);
        TextView itemDetail = (TextView) convertView.findViewById(R.id.itemDetail);
        ImageView arrow = (ImageView) convertView.findViewById(R.id.itemArrow);
        arrow.setVisibility(View.VISIBLE);
        arrow.setBackgroundResource(R.drawable.arrow_r);

        SettingInfo mi = lst.get(position);
        itemName.setText(mi.getTitle());
        itemDetail.setText("");
        return convertView;
    }
}
