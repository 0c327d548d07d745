/*
 * Builds one row per DayMileInfo, showing the car and device numbers, the total mileage summed
 * over its days, and a nested horizontal list charting each day's miles. Every getView inflates a
 * new row and creates a new ItemDayMileAdapter for that row's data. That adapter receives a fixed
 * 155dp chart height, converted to pixels.
 */
package com.mivirex.sdxbd.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mivirex.sdxbd.R;
import com.mivirex.sdxbd.Unit.AndroidUtil;
import com.mivirex.sdxbd.db.DayMileInfo;
import com.mivirex.sdxbd.view.NDHorizontalListView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint(
{ "ViewHolder", "InflateParams" })
public class ItemDayMileInfoAdapter extends BaseAdapter
{

	private LayoutInflater inflater;
	List<DayMileInfo> lst = new ArrayList<DayMileInfo>();
	// Kept so getView can build the inner adapter and convert dp to pixels.
	private Context _context;

	public ItemDayMileInfoAdapter(Context context,
			List<DayMileInfo> lst)
	{
		this.lst = lst;
		_context = context;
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
		convertView = inflater.inflate(R.layout.list_item_daymile, null);
		TextView car_number = (TextView) convertView.findViewById(R.id.itemItem01);
		TextView device_number = (TextView) convertView.findViewById(R.id.itemItem02);
		TextView device_time = (TextView) convertView.findViewById(R.id.itemItem03);
		TextView sum_miles = (TextView) convertView.findViewById(R.id.itemItem04);
		NDHorizontalListView lvRecord = (NDHorizontalListView) convertView
				.findViewById(R.id.listData);

		ItemDayMileAdapter itemDayMileAdapter = new ItemDayMileAdapter(_context);
		int total_miles = 0;
		// A one-element array holds the chart height in pixels that is handed to the inner
		// adapter.
		int line_hight[] =
		{ 0 };
		line_hight[0] = AndroidUtil.dip2px(_context, 155);// 填线的高度 固定 155

		DayMileInfo dmi = lst.get(position);
		car_number.setText("车牌号码 ：" + dmi.car_id);
		device_number.setText(dmi.deviceno);
		device_time.setText("");
		// Sums the int miles of every day. An empty data list gives 0, while a null one would
		// throw.
		for (int i = 0; i < dmi.data.size(); i++)
		{
			total_miles += dmi.data.get(i).miles;
		}
		sum_miles.setText("总里程 ：" + total_miles + " 公里");

		// The height must be passed in along with the list, because the inner adapter computes
		// every bar from it. Setting the data before setAdapter means the chart is filled when it
		// is attached.
		itemDayMileAdapter.setDataList(dmi.data, line_hight[0]);
		lvRecord.setAdapter(itemDayMileAdapter);

		return convertView;

	}
}
