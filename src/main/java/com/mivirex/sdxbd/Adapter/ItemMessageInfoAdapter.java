/*
 * Binds MessageInfo records to rows built from list_item_message, showing the plate, alarm type,
 * description and alarm time. The read flag drives the styling: read messages hide the unread
 * marker and render in black, and unread ones show the marker and render in red. The caller's list
 * is kept as is, and every row is inflated anew.
 */
package com.mivirex.sdxbd.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivirex.sdxbd.R;
import com.mivirex.sdxbd.db.MessageInfo;

import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "ViewHolder", "InflateParams" })
public class ItemMessageInfoAdapter extends BaseAdapter {
    // This list is replaced by the constructor argument, and every method reads that same list
    // object.
    List<MessageInfo> lst = new ArrayList<MessageInfo>();
    private LayoutInflater inflater;

    public ItemMessageInfoAdapter(Context context, List<MessageInfo> list) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views are not reused: convertView is overwritten with a freshly inflated row.
        convertView = inflater.inflate(R.layout.list_item_message, null);
        TextView itemMessageTitle = (TextView) convertView
                .findViewById(R.id.itemMessageTitle);
        TextView itemMessageContent = (TextView) convertView
                .findViewById(R.id.itemMessageContent);
        TextView itemMessageTime = (TextView) convertView
                .findViewById(R.id.itemMessageTime);
        ImageView itemMessageRead = (ImageView) convertView
                .findViewById(R.id.imgRead);
        MessageInfo messageInfo = lst.get(position);
        // The time is set the same way for read and unread rows.
        itemMessageTime.setText(messageInfo.getAlarmtime());

        if (messageInfo.isRead()) {
            itemMessageRead.setVisibility(View.GONE);
            // Html.fromHtml turns the font tags into colour spans, so only the inserted values are
            // coloured. Labels such as 信息类型 and 内容 keep the TextView's default colour.
            itemMessageTitle.setText(Html.fromHtml("<font color='black'>"
                    + messageInfo.getLisenceplate() + "</font>"));

            itemMessageContent.setText(Html.fromHtml("信息类型:" + "<font color='black'>"
                    + messageInfo.getAlarmtype() + "</font>" + " 内容:"
                    + "<font color='black'>" + messageInfo.getAlarmdesc()
                    + "</font>"));

        } else {
            itemMessageRead.setVisibility(View.VISIBLE);
            itemMessageTitle.setText(Html.fromHtml("<font color='red'>"
                    + messageInfo.getLisenceplate() + "</font>"));

            itemMessageContent.setText(Html.fromHtml("信息类型:" + "<font color='red'>"
                    + messageInfo.getAlarmtype() + "</font>" + " 内容:"
                    + "<font color='red'>" + messageInfo.getAlarmdesc()
                    + "</font>"));
        }


        return convertView;

    }

}
