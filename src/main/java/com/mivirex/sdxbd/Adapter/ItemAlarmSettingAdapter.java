/*
 * Shows SettingInfo entries as rows, each with a title and an open or closed image chosen by the
 * entry's description field. A new row is inflated for every position.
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

@SuppressLint(
{ "ViewHolder", "InflateParams" })
public class ItemAlarmSettingAdapter extends BaseAdapter
{

	private LayoutInflater inflater;
	List<SettingInfo> lst = new ArrayList<SettingInfo>();

	public ItemAlarmSettingAdapter(Context context,
			List<SettingInfo> lst)
	{
		this.lst = lst;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount()
	{
		return lst.size();
	}

	@Override
	public Object getItem(int position)
	{
		return lst.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position,
			View convertView,
			ViewGroup parent)
	{
		convertView = inflater.inflate(R.layout.list_item_alarmsetting, null);
		TextView itemName = (TextView) convertView.findViewById(R.id.itemName);
		TextView itemDetail = (TextView) convertView.findViewById(R.id.itemDetail);
		ImageView arrow = (ImageView) convertView.findViewById(R.id.itemArrow);
		arrow.setVisibility(View.VISIBLE);

		SettingInfo mi = lst.get(position);

		// A null entry returns the freshly inflated row as is: layout defaults, with the arrow
		// already made visible.
		if (mi == null)
			return convertView;

		// Only a description of exactly "1" shows the open image, and any other value shows the
		// closed one. getDesc must be non-null for equals to be called.
		if (mi.getDesc().equals("1"))
		{
			arrow.setBackgroundResource(R.drawable.open);
		} else
		{
			arrow.setBackgroundResource(R.drawable.close);
		}

		itemName.setText(mi.getTitle());
		// The detail text is always blanked, so these rows show only the title and the image.
		itemDetail.setText("");
		return convertView;
	}

}
