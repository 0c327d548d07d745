/*
 * Feeds a grid menu from two parallel arrays, one title and one icon resource id per cell. Each
 * cell is a freshly inflated grid_item layout with a white background. The cell count comes from
 * titles alone, so iconIds must be at least as long as titles.
 */
package com.mivirex.sdxbd.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivirex.sdxbd.R;
import com.mivirex.sdxbd.Unit.BitmapUtil;

@SuppressLint({ "ViewHolder", "InflateParams" })
public class ItemGridMenuAdapter extends BaseAdapter {

    public String[] titles;
    public Integer[] iconIds;
    private LayoutInflater inflater;
    private Context context;

    public ItemGridMenuAdapter(Context c, String[] titles, Integer[] iconIds) {
        this.titles = titles;
        this.iconIds = iconIds;
        this.context = c;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a fresh cell instead of reusing convertView.
        convertView = inflater.inflate(R.layout.grid_item, null);
        ImageView itemImage = (ImageView) convertView
                .findViewById(R.id.itemImage);
        TextView itemText = (TextView) convertView.findViewById(R.id.itemText);
        TextView itemNumberText = (TextView) convertView.findViewById(R.id.itemNumber);
        // The number badge is always cleared, so no cell shows a count.
        itemNumberText.setText("");
        // The icon id goes through BitmapUtil.getBGBitmap, and the result is set as the image's
        // background rather than its source.
        itemImage.setBackgroundDrawable(BitmapUtil.getBGBitmap(context,
                iconIds[position]));
        itemText.setText(titles[position]);
        convertView.setBackgroundColor(Color.WHITE);
        return convertView;
    }
}
