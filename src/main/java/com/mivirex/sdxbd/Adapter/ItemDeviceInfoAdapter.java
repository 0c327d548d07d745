/*
 * Binds a list of DeviceInfo records to list rows, inflating one list_item_device2 layout per row.
 * getView picks the type and online icons, then fills the text fields in one of two modes: live
 * tracking details when tracking info exists and the device is not expired, or red expired and
 * recharge texts otherwise. The list passed to the constructor is kept rather than copied, so the
 * count and rows follow changes made to that list.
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

@SuppressLint({ "ViewHolder", "InflateParams" })
public class ItemDeviceInfoAdapter extends BaseAdapter {
    // This empty list is replaced by the constructor's list, and getCount and getView read
    // whatever list is stored here.
    List<DeviceInfo> lst = new ArrayList<DeviceInfo>();
    private LayoutInflater inflater;

    public ItemDeviceInfoAdapter(Context context, List<DeviceInfo> list) {
        this.lst = list;
        this.inflater = LayoutInflater.from(context);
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
        // The row position doubles as the id, so ids change if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and the recycled convertView is ignored; with a null
        // parent, no layout params come from the parent.
        convertView = inflater.inflate(R.layout.list_item_device2, null);
        ImageView itemDeviceChoose = (ImageView) convertView
                .findViewById(R.id.itemDeviceChoose);
        ImageView itemDeviceOnline = (ImageView) convertView
                .findViewById(R.id.itemDeviceOnline);
        TextView itemDeviceName = (TextView) convertView
                .findViewById(R.id.itemDeviceName);
        TextView itemDeviceDetail = (TextView) convertView
                .findViewById(R.id.itemDeviceDetail);
        TextView itemDeviceExpired = (TextView) convertView
                .findViewById(R.id.itemDeviceExpired);
        TextView itemDeviceAddress = (TextView) convertView
                .findViewById(R.id.itemDeviceAddress);
        ImageView itemDeviceArrow = (ImageView) convertView
                .findViewById(R.id.itemDeviceArrow);
        TextView itemExpiredTimes = (TextView) convertView
                .findViewById(R.id.itemExpiredTimes);
        DeviceInfo deviceInfo = lst.get(position);

        // The days-left badge starts hidden and only the live branch can show it, when expiry is
        // near.
        itemExpiredTimes.setVisibility(View.GONE);
        // Only type "2" changes this icon; other types keep the layout's own background.
        if (deviceInfo.getSubordinate_type().equals("2")) {
            itemDeviceChoose.setBackgroundResource(R.drawable.motor1);
        }
        if (deviceInfo.isOnline()) {
            itemDeviceOnline.setBackgroundResource(R.drawable.on_line2);
        } else {
            itemDeviceOnline.setBackgroundResource(R.drawable.off_line);
        }
        itemDeviceName.setText(deviceInfo.getLicenseplate());
        // A missing tracking record and an expired device both go to the red branch, so a device
        // that is not expired but has no tracking info also shows the expired texts.
        if (deviceInfo.getLastTrackingInfo() != null
                && !deviceInfo.isExpired()) {
            String accStatus;
            // ACC shows 开 when the status text contains G05 and 关 otherwise.
            if (deviceInfo.getLastTrackingInfo().getStatus().toString()
                    .contains("G05")) {
                accStatus = "开";
            } else {
                accStatus = "关";
            }
            itemDeviceExpired.setTextColor(Color.BLACK);
            itemDeviceExpired.setText(deviceInfo
                    .getLastTrackingInfo().getLocation_time());
            itemDeviceDetail.setTextColor(Color.BLACK);
            itemDeviceDetail.setText("速度:"
                    + deviceInfo.getLastTrackingInfo().getSpeed() + "公里/每小时"
                    + "   ACC:" + accStatus);
            itemDeviceAddress.setText("位置:"
                    + deviceInfo.getLastTrackingInfo().getLocation());
            itemDeviceAddress.setTextColor(Color.BLACK);

            // The badge appears at 45 days or fewer: 30 gives "30天到期", while 46 keeps it hidden.
            if (deviceInfo.getExpiredDays() <= 45) {
                itemExpiredTimes.setText(deviceInfo.getExpiredDays() + "天到期");
                itemExpiredTimes.setVisibility(View.VISIBLE);
            }

        } else {
            itemDeviceExpired.setTextColor(Color.RED);
            itemDeviceExpired.setText("设备已过期");
            itemDeviceDetail.setText("服务到期时间:" + deviceInfo.getExpired());
            itemDeviceDetail.setTextColor(Color.RED);
            itemDeviceAddress.setText("点击这里进行充值>>>");
            // setTextSize with one argument uses scaled pixels, so this is 10sp.
            itemDeviceAddress.setTextSize(10);
            itemDeviceAddress.setTextColor(Color.RED);

        }

        itemDeviceArrow.setBackgroundResource(R.drawable.arrow_r);
        return convertView;

    }

}
