/*
 * Lists DeviceInfo entries for picking a device. Each row shows a type icon, an online icon, the
 * licence plate, and a selection mark. The middle shows either a live summary from the last
 * tracking info or a red expiry notice. A new row is inflated for every position.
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
import com.mivirex.sdxbd.db.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

@SuppressLint(
{ "ViewHolder", "InflateParams" })
public class ItemDeviceChooseAdapter extends BaseAdapter
{

	private LayoutInflater inflater;
	List<DeviceInfo> lst = new ArrayList<DeviceInfo>();

	public ItemDeviceChooseAdapter(Context context,
			List<DeviceInfo> lst)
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
	public View getView(int position,
			View convertView,
			ViewGroup parent)
	{
		convertView = inflater.inflate(R.layout.list_item_device2, null);

		ImageView icon_choose = (ImageView) convertView.findViewById(R.id.itemDeviceChoose);
		ImageView icon_online = (ImageView) convertView.findViewById(R.id.itemDeviceOnline);
		TextView name = (TextView) convertView.findViewById(R.id.itemDeviceName);

		TextView detail = (TextView) convertView.findViewById(R.id.itemDeviceDetail);

		TextView fixedDetail = (TextView) convertView.findViewById(R.id.itemDeviceExpired);

		TextView address = (TextView) convertView.findViewById(R.id.itemDeviceAddress);

		ImageView arrow = (ImageView) convertView.findViewById(R.id.itemDeviceArrow);
		TextView arrow_expired_times = (TextView) convertView.findViewById(R.id.itemExpiredTimes);

		DeviceInfo mi = (DeviceInfo) lst.get(position);
		// Only subordinate type "2" swaps in the motor1 icon, and other types keep the layout's
		// default image.
		if (mi.getSubordinate_type().equals("2"))
		{
			icon_choose.setBackgroundResource(R.drawable.motor1);
		}

		if (mi.isOnline())
			icon_online.setBackgroundResource(R.drawable.on_line2);
		else
			icon_online.setBackgroundResource(R.drawable.off_line);

		name.setText(mi.getLicenseplate());
		// The countdown label starts hidden and is shown again only in the live branch below.
		arrow_expired_times.setVisibility(View.GONE);
		// The live summary needs both tracking info and a non-expired device. Every other case,
		// including missing tracking info, falls through to the red expiry branch.
		if (mi.getLastTrackingInfo() != null && !mi.isExpired())
		{
			String status = "关";
			// ACC reads 开 only when the status text contains "G05", and reads 关 otherwise.
			if (mi.getLastTrackingInfo().getStatus().contains("G05"))
			{
				status = "开";
			} else
			{
				status = "关";
			}
			String state = "停止";
			// A speed of 3 or more counts as moving, so speed 2 shows 停止 and speed 3 shows 运动中.
			if (mi.getLastTrackingInfo().getSpeed() >= 3)
			{
				state = "运动中";
			} else
			{
				state = "停止";
			}
			fixedDetail.setText(mi.getLastTrackingInfo().getLocation_time());

			detail.setText("状态:" + state + "   ACC:" + status);
			address.setText("位置:" + mi.getLastTrackingInfo().getLocation());
			address.setTextColor(Color.BLACK);
			fixedDetail.setTextColor(Color.BLACK);
			detail.setTextColor(Color.BLACK);

			// The countdown appears at 45 days or fewer, for example 30 gives "30天到期". Zero or
			// negative values also pass this test.
			if (mi.getExpiredDays() <= 45)
			{
				arrow_expired_times.setText(mi.getExpiredDays() + "天到期");
				arrow_expired_times.setVisibility(View.VISIBLE);
			}
		} else
		{
			fixedDetail.setTextColor(Color.RED);
			fixedDetail.setText("设备已过期");
			detail.setText("服务到期时间:" + mi.getExpired());
			detail.setTextColor(Color.RED);
			address.setText("请转至设备管理中心去充值>>>");
			// setTextSize(float) takes scaled pixels, so the recharge hint shows at 10sp.
			address.setTextSize(10);
			address.setTextColor(Color.RED);
		}

		// isbSelect picks the filled selected mark or the empty circle.
		if (mi.isbSelect())
			arrow.setBackgroundResource(R.drawable.selected);
		else
			arrow.setBackgroundResource(R.drawable.selected_circle);

		return convertView;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

}
