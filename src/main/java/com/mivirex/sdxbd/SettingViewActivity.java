/*
 * Lists eight alarm types, A01 to A08, each with an on/off flag that defaults to "0". onResume
 * loads the flags from the web service and matches them to the list by type. Tapping a row flips
 * its flag locally, redraws the list and sends the new flag to the service. Both tasks read the
 * same JSON shape (errmsg, total, rows), and an errmsg of "1" counts as success.
 */
package com.mivirex.sdxbd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.mivirex.sdxbd.Adapter.ItemAlarmSettingAdapter;
import com.mivirex.sdxbd.Unit.ToastUtil;
import com.mivirex.sdxbd.db.HttpWebServicesPost;
import com.mivirex.sdxbd.db.SettingInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingViewActivity extends Activity {
	private View btnTopReturn;
	private ListView ltvInfoSetting;
	private AppShare ashare;
	/**
	 * desc holds the flag, "1" or "0". List positions match the adapter rows, so a click position
	 * indexes it directly.
	 */
	private ArrayList<SettingInfo> lisettinginfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_view);

		ashare = (AppShare) this.getApplicationContext();

		// 顶部返回按钮
		btnTopReturn = (Button) this.findViewById(R.id.btTopReturn);
		btnTopReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 报警设置信息查看
		ltvInfoSetting = (ListView) findViewById(R.id.lvAlarmSetting);
		ltvInfoSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				SettingInfo si = lisettinginfo.get(position);
				String type = si.getType();

				// The flag is flipped locally before the update is sent. The update task only
				// shows a toast on failure and does not restore the flag.
				if (si.getDesc().equals("1")) {
					lisettinginfo.get(position).setDesc("0");

					updateAlarmSettingData(type, "0", si.getTitle());
				} else {

					lisettinginfo.get(position).setDesc("1");
					updateAlarmSettingData(type, "1", si.getTitle());
				}
				initSettingView();
			}
		});
		// 初始化
		lisettinginfo = new ArrayList<SettingInfo>();

		SettingInfo st1 = new SettingInfo();
		st1.setTitle("服务到期报警");
		st1.setDesc("0");
		st1.setType("A01");

		SettingInfo st2 = new SettingInfo();
		st2.setTitle("离线报警");
		st2.setDesc("0");
		st2.setType("A02");

		SettingInfo st3 = new SettingInfo();
		st3.setTitle("低压报警");
		st3.setDesc("0");
		st3.setType("A03");

		SettingInfo st4 = new SettingInfo();
		st4.setTitle("剪线报警");
		st4.setDesc("0");
		st4.setType("A04");

		SettingInfo st5 = new SettingInfo();
		st5.setTitle("震动报警");
		st5.setDesc("0");
		st5.setType("A05");

		SettingInfo st6 = new SettingInfo();
		st6.setTitle("驶出电子围栏报警");
		st6.setDesc("0");
		st6.setType("A06");

		SettingInfo st7 = new SettingInfo();
		st7.setTitle("驶入电子围栏报警");
		st7.setDesc("0");
		st7.setType("A07");

		SettingInfo st8 = new SettingInfo();
		st8.setTitle("非法移动报警");
		st8.setDesc("0");
		st8.setType("A08");

		lisettinginfo.add(st1);
		lisettinginfo.add(st2);
		lisettinginfo.add(st3);
		lisettinginfo.add(st4);
		lisettinginfo.add(st5);
		lisettinginfo.add(st6);
		lisettinginfo.add(st7);
		lisettinginfo.add(st8);
		initSettingView();
	}

	/***** 信息设置 *************/
	private void initSettingView() {
		ItemAlarmSettingAdapter iassa = new ItemAlarmSettingAdapter(
				SettingViewActivity.this, lisettinginfo);
		ltvInfoSetting.setAdapter(iassa);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getAlarmSettingData();
	}

	/*** 获取报警设置项 *********/
	private void getAlarmSettingData() {
		new LoadGetAlarmSettingTask().execute(new String[] {
				"xbd_UserInfoGetSetting", "" + ashare.getmUserInfo().getUserid() });

	}

	/*** 更新报警设置项 *********/
	private void updateAlarmSettingData(String settype,
			String setflag, String setcontent) {
		String username = ashare.getmUserInfo().getUsername();
		int userid = ashare.getmUserInfo().getUserid();
		// The fields are joined with "$": user id, type, new flag, title, username, a fixed
		// literal and "android". For example: "15$A02$1$<title>$<username>$...$android".
		new LoadUpdateAlarmSettingTask()
				.execute(new String[] {
						"xbd_UserInfoSetting",
						(userid + "$" + settype + "$" + setflag + "$"
								+ setcontent + "$" + username + "$" + "127.0.0.1" + "$" + "android") });
	}

	class LoadGetAlarmSettingTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			return HttpWebServicesPost.GetFromWsData(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null) {
				ToastUtil.showErrorToast(
						getApplicationContext(),
						(getApplicationContext().getString(R.string.errorstate)
								+ " : " + getApplicationContext().getString(
								R.string.networderror)));
				return;
			}
			Log.i("LoadGetAlarmSettingTask", result);

			if (result.contains("{") && result.contains("}")) {
				JSONObject jsonRoot = null;
				String errmsg = null;
				try {
					jsonRoot = new JSONObject(result);
				} catch (JSONException e2) {
					e2.printStackTrace();
					// A parse failure's message becomes errmsg, so the later length check treats
					// it as an error.
					errmsg = e2.getMessage();
				}
				try {
					if (jsonRoot != null)
						errmsg = jsonRoot.getString("errmsg");
					// The service reports success as "1". Mapping it to an empty string lets the
					// single length check below accept both "" and "1".
					if (errmsg.equals("1"))
						errmsg = "";
				} catch (JSONException e1) {
					e1.printStackTrace();
					errmsg = e1.getMessage();
				}

				if (errmsg.length() == 0) {
					int totalcount = 0;
					try {
						totalcount = jsonRoot.getInt("total");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					if (totalcount > 0) {
						try {
							JSONArray jsonArray = jsonRoot
									.getJSONArray("rows");
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObjarray = jsonArray
										.getJSONObject(i);

								String settype = jsonObjarray
										.getString("settype");
								String setflag = jsonObjarray
										.getString("setflag");
								// The first setting with the same type takes the flag. Rows whose
								// settype matches none of the eight are ignored.
								for (int j = 0; j < lisettinginfo.size(); j++) {
									if (lisettinginfo.get(j).getType()
											.equals(settype)) {
										lisettinginfo.get(j).setDesc(setflag);
										break;
									}

								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// The list is rebound whenever errmsg is empty, even with total 0, and then
					// the current flags stay as they were.
					initSettingView();
				}
			} else {
				return;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}
	}

	// 更新设置
	class LoadUpdateAlarmSettingTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			return HttpWebServicesPost.GetFromWsData(params[0], params[1]);
		}

		@SuppressLint("LongLogTag")
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null) {
				ToastUtil.showErrorToast(
						getApplicationContext(),
						(getApplicationContext().getString(R.string.errorstate)
								+ " : " + getApplicationContext().getString(
								R.string.networderror)));
				return;
			}
			Log.i("LoadUpdateAlarmSettingTask", result);

			if (result.contains("{") && result.contains("}")) {
				JSONObject jsonRoot = null;
				String errmsg = null;
				try {
					jsonRoot = new JSONObject(result);
				} catch (JSONException e2) {
					e2.printStackTrace();
					errmsg = e2.getMessage();
				}
				try {
					if (jsonRoot != null)
						errmsg = jsonRoot.getString("errmsg");
					if (errmsg.equals("1"))
						errmsg = "";
				} catch (JSONException e1) {
					e1.printStackTrace();
					errmsg = e1.getMessage();
				}

				if (errmsg.length() == 0) {
					int totalcount = 0;
					try {
						totalcount = jsonRoot.getInt("total");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					// Starts at "-1" and is overwritten by each row, so the last row's result
					// decides. Anything other than "1" shows a failure toast. With total 0 no
					// toast appears.
					String updateresult = "-1";
					if (totalcount > 0) {
						try {
							JSONArray jsonArray = jsonRoot
									.getJSONArray("rows");
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObjarray = jsonArray
										.getJSONObject(i);
								updateresult = jsonObjarray.getString("result");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (!updateresult.equals("1"))
							ToastUtil.showToast(getApplicationContext(),
									"修改失败");
					}

				} else {
					// A non-empty errmsg, from the service or from JSON parsing, is shown as it
					// is.
					ToastUtil.showErrorToast(SettingViewActivity.this, errmsg);
				}
			} else {
				return;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}
	}
}
