/*
 * Turns a list of AccLogInfo records into list rows, one row per record, each marked as either a
 * stop or a driving period. getView inflates a new row every time and fills three text views. Stop
 * rows are drawn in red, and driving rows are drawn in blue.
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
import com.mivirex.sdxbd.db.AccLogInfo;

import java.util.ArrayList;
import java.util.List;

@SuppressLint(
{ "ViewHolder", "InflateParams" })
public class ItemAccLogInfoAdapter extends BaseAdapter
{

	private LayoutInflater inflater;
	// Holds the caller's list reference, which replaces the empty default in the constructor. The
	// list must not be null, because getCount calls size() on it.
	List<AccLogInfo> lst = new ArrayList<AccLogInfo>();

	public ItemAccLogInfoAdapter(Context context,
			List<AccLogInfo> lst)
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
		// convertView is ignored and a new row is inflated each call, so rows are never recycled.
		convertView = inflater.inflate(R.layout.list_item_acclog, null);
		// The view ids come from a message layout. Its title shows the start time and its time
		// view shows the end time.
		TextView begin_time = (TextView) convertView.findViewById(R.id.itemMessageTitle);
		TextView record_desc = (TextView) convertView.findViewById(R.id.itemMessageContent);
		TextView end_time = (TextView) convertView.findViewById(R.id.itemMessageTime);
		ImageView img_alarm_read = (ImageView) convertView.findViewById(R.id.imgRead);

		AccLogInfo aci = lst.get(position);
		// A non-empty stop time is what marks a record as a stop. getStop_time must not return
		// null here, because length() is called on it.
		if (aci.getStop_time().length() > 0) // 停车
		{
			begin_time.setText(aci.getStop_time());
			record_desc.setText("停留时间 : " + aci.getContinued_stop_minutes() + "分钟" + " 地点 : "
					+ aci.getLocation());
			record_desc.setTextColor(Color.RED);

			end_time.setText(aci.getEnd_time());

			begin_time.setTextColor(Color.RED);
			end_time.setTextColor(Color.RED);
		} else
		{
			begin_time.setText(aci.getBegin_driving_time());
			record_desc.setText("行驶时间 : " + aci.getContinued_driving_minutes() + "分钟");
			record_desc.setTextColor(Color.BLUE);

			// For a driving record, the end column shows getBegin_stop_time rather than an
			// end-time field.
			end_time.setText(aci.getBegin_stop_time());

			begin_time.setTextColor(Color.BLUE);
			end_time.setTextColor(Color.BLUE);
		}

		return convertView;
	}

}
