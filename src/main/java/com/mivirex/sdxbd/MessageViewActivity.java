/*
 * Lists device alarm messages for the signed-in user, and a tap marks an unread one as processed.
 * getData picks one of three alarm services by user type and sends the user id with
 * last_alarmtime. Each reply adds rows whose description lacks "监控" to mMessageInfos2, the list
 * behind the adapter. A tap on a row runs processData, which posts that alarm to the process
 * service, and a result of "1" marks the row read. The handler lets the hidden get-more button
 * request more rows.
 */
package com.mivirex.sdxbd;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.mivirex.sdxbd.Adapter.ItemMessageInfoAdapter;
import com.mivirex.sdxbd.Unit.StringUtil;
import com.mivirex.sdxbd.Unit.ToastUtil;
import com.mivirex.sdxbd.db.HttpWebServicesPost;
import com.mivirex.sdxbd.db.MessageInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageViewActivity extends BaseActivity {

	private Button btnTopReturn;
	private ListView lvMessageCenter;
	ArrayList<MessageInfo> findLists = new ArrayList<MessageInfo>();
	/**
	 * Backing list shared by the adapter, both tasks and the click listener, which all index into
	 * it.
	 */
	ArrayList<MessageInfo> mMessageInfos2 = new ArrayList<MessageInfo>();
	private ItemMessageInfoAdapter imif2;

	/**
	 * Empty on the first request, then the alarm time of the last row parsed; each getData request
	 * sends it.
	 */
	private String last_alarmtime = "";

	/**
	 * Stays true until a reply reports total above 0. While true, each reply clears the list
	 * before adding; after that, rows are appended.
	 */
	private boolean firstLoad2 = true;

	private AppShare ashare;

	private Button btnGetMore;
	/**
	 * Index of the message last sent for processing. Each process task keeps the index it was
	 * started with, and its reply marks that row read.
	 */
	private int mposition = 0;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				getData();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_view);

		ashare = (AppShare) this.getApplicationContext();

		btnTopReturn = (Button) findViewById(R.id.btTopReturn);
		btnTopReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		firstLoad2 = true;
		lvMessageCenter = (ListView) findViewById(R.id.lvMessageCenter);
		lvMessageCenter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Ignores taps past the end of the list.
				if (position < mMessageInfos2.size()) {
					processData(position);
				}
			}
		});

		btnGetMore = (Button) findViewById(R.id.btnGetMore);
		btnGetMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(1);
			}
		});
		btnGetMore.setVisibility(View.GONE);

		// The adapter is bound before the first request, so replies only need
		// notifyDataSetChanged.
		refreshDevicesData();

		getData();
	}

	private void refreshDevicesData() {
		// The adapter wraps the same list object, so changes to mMessageInfos2 show after a
		// notify.
		imif2 = new ItemMessageInfoAdapter(MessageViewActivity.this, mMessageInfos2);
		lvMessageCenter.setAdapter(imif2);
	}

	private void refreshDevicesData2() {
		imif2.notifyDataSetChanged();
	}

	private void getData() {
		LoadGetMessageInfoDataTask lgddt = new LoadGetMessageInfoDataTask();
		// User type "3" uses the first service, "4" the third with an extra "$", and any other
		// type the second. For user 12 with an empty time, type 3 sends "12$$ads" and type 4 sends
		// "12$$$ads".
		if (ashare.getmUserInfo().getUsertype().equals("3")) {
			lgddt.execute(new String[] {
					"xbd_DeviceInfoGetAlarm",
					(ashare.getmUserInfo().getUserid() + "$" + last_alarmtime + "$ads") });
		} else if (ashare.getmUserInfo().getUsertype().equals("4")) {
			lgddt.execute(new String[] {
					"xbd_DeviceInfoGetAlarm3",
					(ashare.getmUserInfo().getUserid() + "$" + last_alarmtime + "$$ads") });
		} else {
			lgddt.execute(new String[] {
					"xbd_DeviceInfoGetAlarm2",
					(ashare.getmUserInfo().getUserid() + "$" + last_alarmtime + "$ads") });
		}
	}

	/**
	 * Rows already read return at once. Otherwise mposition is set before the task is built,
	 * because the task copies it when it is created.
	 */
	private void processData(int position) {
		MessageInfo messageInfo = mMessageInfos2.get(position);
		if (messageInfo.isRead()) {
			return;
		}

		mposition = position;
		LoadProcessMessageInfoDataTask lgddt = new LoadProcessMessageInfoDataTask();
		// Slot order is deviceid, the fixed reply text, alarm time, the raw alarm_type, username,
		// then two fixed values.
		lgddt.execute(new String[] {
				"xbd_DeviceInfoProcessAlarm",
				(messageInfo.getDeviceid() + "$知道了$" + messageInfo.getAlarmtime() + "$"
						+ messageInfo.getAlarmtype2() + "$"
						+ ashare.getmUserInfo().getUsername() + "$127.0.0.1$android") });
	}

	class LoadGetMessageInfoDataTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@SuppressLint("LongLogTag")
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result == null) {
				String strError = getApplicationContext().getString(
						R.string.errorstate)
						+ " : "
						+ getApplicationContext().getString(
								R.string.networderror);
				ToastUtil.showErrorToast(getApplicationContext(), strError);
				return;
			}
			Log.i("LoadGetMessageInfoDataTask", result);

			// A reply without this marker or without braces is dropped, with the list left
			// unchanged.
			if (!(result.contains("DeviceAlarmViewGet"))) {
				return;
			}

			if (!result.contains("{") || !result.contains("}")) {
				return;
			}

			JSONObject mJson = null;
			String errmsg = null;
			try {
				mJson = new JSONObject(result);
				errmsg = mJson.getString("errmsg");
			} catch (JSONException e) {
				e.printStackTrace();
				errmsg = e.getMessage();
			}

			// The clear happens after the errmsg check has been set up, so while firstLoad2 is
			// true even a failed reply empties the list.
			if (firstLoad2)
				mMessageInfos2.clear();

			if (errmsg.length() == 0) {
				int count = 0;

				try {
					count = mJson.getInt("total");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (count > 0) {
					try {
						JSONArray rows = mJson.getJSONArray("rows");
						for (int i = 0; i < rows.length(); i++) {
							JSONObject jsonObject = rows.getJSONObject(i);
							MessageInfo messageInfo = new MessageInfo();
							messageInfo.setDeviceid(jsonObject.getString("deviceid"));
							messageInfo.setLisenceplate(jsonObject.getString("licenseplate"));
							messageInfo.setAlarmtime(jsonObject.getString("alarm_time"));
							messageInfo.setAlarmtype2(jsonObject.getString("alarm_type"));
							// The raw alarm_type is kept in alarmtype2 for the process request,
							// and the parsed form is kept for display.
							messageInfo.setAlarmtype(StringUtil.parseAlarmStatus(jsonObject.getString("alarm_type")));
							messageInfo.setAlarmdesc(StringUtil.parseAlarmStatus(jsonObject.getString("alarm_cotent")));
							// Only "1" marks a row read; any other value leaves it unread.
							if (jsonObject.getString("is_process").equals("1")) {
								messageInfo.setRead(true);
							} else {
								messageInfo.setRead(false);
							}

							// Updated before the filter, so a dropped row still moves the time
							// sent with the next request.
							last_alarmtime = messageInfo.getAlarmtime();

							if (!(messageInfo.getAlarmdesc().contains("监控"))) {
								mMessageInfos2.add(messageInfo);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Cleared after any reply with total above 0, even if reading a row threw
					// partway through.
					firstLoad2 = false;
				}
			}

			// Runs whenever the marker and brace checks pass, including when errmsg is set.
			refreshDevicesData2();
		}

		@Override
		protected String doInBackground(String... params) {
			return HttpWebServicesPost.GetFromWsData(params[0],
					params[1]);
		}
	}

	class LoadProcessMessageInfoDataTask extends AsyncTask<String, Integer, String> {
		/**
		 * Copied from mposition when the task is created, so a later tap cannot change which row
		 * this reply marks.
		 */
		private final int position = mposition;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@SuppressLint("LongLogTag")
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result == null) {
				String strError = getApplicationContext().getString(
						R.string.errorstate)
						+ " : "
						+ getApplicationContext().getString(
								R.string.networderror);
				ToastUtil.showErrorToast(getApplicationContext(), strError);
				return;
			}
			Log.i("LoadProcessMessageInfoDataTask", result);

			if (!(result.contains("{") && result.contains("}")))
				return;

			if (!(result.contains("DeviceAlarmProcessView"))) {
				return;
			}

			JSONObject mJson = null;
			String errmsg = null;
			try {
				mJson = new JSONObject(result);
				errmsg = mJson.getString("errmsg");
			} catch (JSONException e) {
				e.printStackTrace();
				errmsg = e.getMessage();
			}

			if (errmsg.length() == 0) {
				String ret = "";

				try {
					ret = mJson.getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Any result other than "1" leaves the row unread with no message shown.
				if (ret.equals("1")) {
					mMessageInfos2.get(position).setRead(true);

					refreshDevicesData2();
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {
			return HttpWebServicesPost.GetFromWsData(params[0],
					params[1]);
		}
	}
}
