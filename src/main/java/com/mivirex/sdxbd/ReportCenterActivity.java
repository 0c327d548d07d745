/*
 * Shows a two-row report menu and opens the matching screen when a row is tapped. initSettingView
 * adds the rows in the order the click switch expects: position 0 opens MessageViewActivity and
 * position 1 opens ReportDayMileActivity, and the top-left button finishes the activity.
 */
package com.mivirex.sdxbd;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.mivirex.sdxbd.Adapter.ItemUserInfoAdapter;
import com.mivirex.sdxbd.db.SettingInfo;

import java.util.ArrayList;
import java.util.List;

public class ReportCenterActivity extends BaseActivity {

	private AppShare ashare;
	private View btnTopReturn;

	private ListView ltvInfoSetting;
	private Button btnExitSystem;
	private Context ctx = null;
	private SharedPreferences sp = null;
	private SharedPreferences.Editor editor = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 创建并获取Activity
		super.onCreate(savedInstanceState);
		// 设置Activity的主layout
		setContentView(R.layout.activity_report_center);

		// 获取公共信息
		ashare = (AppShare) getApplicationContext();
		ctx = this.getApplicationContext();
		// The preferences file name is the value from ashare.getPagename() followed by
		// ".APP_REMENBER", opened in private mode.
		sp = ctx.getSharedPreferences(ashare.getPagename() + ".APP_REMENBER",
				Context.MODE_PRIVATE);
		editor = sp.edit();

		btnTopReturn = (Button) findViewById(R.id.btTopReturn);
		btnTopReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 关闭当前Activity
				finish();
			}
		});

		ltvInfoSetting = (ListView) findViewById(R.id.lvSetting);

		// 设置监听器， 行事件
		ltvInfoSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = null;
				// Positions follow the insertion order in initSettingView; any other position does
				// nothing, so a new row needs its own case here.
				switch (position) {
				case 0:
					// 信息中心
					intent = new Intent(ReportCenterActivity.this,
							MessageViewActivity.class);
					startActivity(intent);
					break;
				case 1:
					// 里程统计
					intent = new Intent(ReportCenterActivity.this,
							ReportDayMileActivity.class);
					startActivity(intent);
					break;
				default:
					break;
				}
			}
		});

		// 刷新界面信息
		initSettingView();
	}

	/* 初始化设置视图 */
	private void initSettingView() {

		// Each row carries only a title; adding or reordering rows must be matched in the click
		// switch.
		List<SettingInfo> ltsSettingInfos = new ArrayList<SettingInfo>();
		SettingInfo uinfo = null;
		uinfo = new SettingInfo();
		uinfo.setTitle("信息中心");
		ltsSettingInfos.add(uinfo);

		uinfo = new SettingInfo();
		uinfo.setTitle("里程统计（月份）");
		ltsSettingInfos.add(uinfo);

		ItemUserInfoAdapter adapter = new ItemUserInfoAdapter(
				ReportCenterActivity.this, ltsSettingInfos);
		ltvInfoSetting.setAdapter(adapter);

	}

}
