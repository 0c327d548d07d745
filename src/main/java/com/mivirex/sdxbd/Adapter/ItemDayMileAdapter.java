package com.mivirex.sdxbd.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivirex.sdxbd.R;
import com.mivirex.sdxbd.Unit.AndroidUtil;
import com.mivirex.sdxbd.db.DayMileInfo.MileInfo;

import java.util.ArrayList;

/**
 * Draws one vertical bar per day for a horizontal mileage chart. setDataList supplies the days and
 * the pixel height of the chart area, then triggers a redraw. getView sizes each bar in proportion
 * to that day's miles and places the miles label just above it. Row views are reused through a
 * ViewHolder stored in each view's tag.
 */
public class ItemDayMileAdapter extends BaseAdapter
{
	private ArrayList<MileInfo> mileListData = new ArrayList<MileInfo>();
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Pixel height of the whole chart column, set by setDataList. It stays zero until that call,
	 * and getView sizes and places every bar from it.
	 */
	private int totalLineHeight;

	public ItemDayMileAdapter(Context context)
	{
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	public void setDataList(ArrayList<MileInfo> list, int LineHeight)
	{
		mileListData = list;
		totalLineHeight = LineHeight;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		// A null list counts as empty, but getView itself does not check for null.
		if (mileListData != null)
			return mileListData.size();
		else
			return 0;
	}

	@Override
	public Object getItem(int position)
	{
		if (mileListData != null)
			return mileListData.get(position);
		else
			return null;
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

		MileInfo mileInfo = mileListData.get(position);
		ViewHolder viewHolder = null;
		if (convertView == null)
		{
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_day_mile, null);
			viewHolder.viewLine = (View) convertView.findViewById(R.id.viewLine);
			viewHolder.txtTime = (TextView) convertView.findViewById(R.id.txtTime);
			viewHolder.txtData = (TextView) convertView.findViewById(R.id.txtData);
			convertView.setTag(viewHolder);
		} else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Integer formula: (total − 30dp) × (miles + 10) / 500, multiplied before dividing to keep
		// precision. Example: with 400px left after the 30dp and 90 miles, the bar is 400 × 100 /
		// 500 = 80px. At 490 miles the bar fills the span, and 0 miles still gives a 10/500 stub.
		int LineHeight = (totalLineHeight - AndroidUtil.dip2px(context, 30))
				* (mileInfo.miles + 10) / 500;

		RelativeLayout.LayoutParams lineLP = new RelativeLayout.LayoutParams(
				AndroidUtil.dip2px(context, 3),
				LineHeight);
		lineLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The top margin is total − bar − 20dp, so every bar's bottom lines up 20dp above the
		// bottom of the column whatever its height.
		lineLP.setMargins(0, totalLineHeight - LineHeight - AndroidUtil.dip2px(context, 20), 0, 0);
		viewHolder.viewLine.setLayoutParams(lineLP);

		// Keeps the part of day_time before the first whitespace and drops its first five
		// characters, so a yyyy-MM-dd date becomes MM-dd. A first token shorter than five
		// characters throws StringIndexOutOfBoundsException.
		String day = mileInfo.day_time.split("\\s+")[0].substring(5);
		viewHolder.txtTime.setText(" " + day.trim() + " ");
		viewHolder.txtTime.setTextColor(Color.BLACK);

		RelativeLayout.LayoutParams dataLP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		dataLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// place the label just above the bar, but never above the top edge
		int dataTop = totalLineHeight - LineHeight - AndroidUtil.dip2px(context, 30);
		// The label's top sits 10dp above the bar's top, and it is clamped to 0 when the bar
		// reaches near the top of the column.
		dataLP.setMargins(0,
				dataTop < 0 ? 0 : dataTop,
				0, 0);
		viewHolder.txtData.setLayoutParams(dataLP);
		viewHolder.txtData.setText(mileInfo.miles + "");
		viewHolder.txtData.setTextColor(Color.BLACK);

		return convertView;
	}

	/**
	 * Caches the three child views on the row's tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	private class ViewHolder
	{
		private View viewLine;
		private TextView txtTime;
		private TextView txtData;
	}
}
