/*
 * Lists a device's driving and parking records for a chosen time window, fetched from a web
 * service and shown in one list view. Every query in this activity goes through the handler's
 * message 1, which empties both result lists and starts a driving request and a stop request. Each
 * reply appends its parsed rows to its own list and then rebinds the list view to whichever list
 * intViewType selects. The window is held in mStartTime and mEndTime: onCreate sets today, the
 * top-right dialog offers presets, and the custom panel builds it from the text of the date and
 * time buttons, which the pickers write. The device id comes from the launching intent's
 * "deviceid" bundle extra.
 */
package com.mivirex.sdxbd;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import com.mivirex.sdxbd.Adapter.ItemAccLogInfoAdapter;
import com.mivirex.sdxbd.Unit.DateUtil;
import com.mivirex.sdxbd.Unit.StringUtil;
import com.mivirex.sdxbd.db.AccLogInfo;
import com.mivirex.sdxbd.db.DeviceInfo;
import com.mivirex.sdxbd.db.HttpWebServicesPost2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class ReportAccRecordActivity extends BaseActivity {

	private AppShare ashare;
	private Button btnTopReturn;
	private Button btTopRight;
	private ProgressDialog dialog;
	private RelativeLayout layfind;
	private Button btnFind;
	private Button btnAccOn;
	private Button btnAccOff;
	private DeviceInfo mdeviceInfo;

	private String mdeviceid;
	private ListView lvMessageCenter;
	private ItemAccLogInfoAdapter imif;
	private boolean firstLoad;
	private Button btnDate;
	private Button btnStarTime;
	private Button btnEndTime;
	/**
	 * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on these values, and
	 * updateTimeDisplay uses the two time ids to pick which button to label.
	 */
	static final int DATE_DIALOG_ID = 1;
	static final int TIME_DIALOG_ID01 = 2;
	static final int TIME_DIALOG_ID02 = 3;
	/**
	 * Picker state shared by both time dialogs: mHour and mMinute hold whichever time was set
	 * last, so the end-time picker opens at the start time just chosen. mSecond is read from the
	 * clock once in onCreate and never changes, so every time label ends with that second.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mSecond;
	private int mHour;
	private int mMinute;
	/**
	 * Which time button the next onTimeSet result labels; set just before each time dialog is
	 * shown.
	 */
	private int currentTIME_DIALOG_ID = 0;
	/**
	 * Query window sent to the server, e.g. the day from getStringDate (which already ends in a
	 * space) followed by 00:00:01.
	 */
	String mStartTime = "";
	String mEndTime = "";
	/**
	 * listACCLOG is the list the adapter shows; after refreshDevicesData2 it is the same object as
	 * listACCLOGOn or listACCLOGOff, not a copy, so clearing those lists also empties it.
	 * listACCLOGOn receives driving rows and listACCLOGOff stop rows.
	 */
	private List<AccLogInfo> listACCLOG = new ArrayList<AccLogInfo>();
	private List<AccLogInfo> listACCLOGOn = new ArrayList<AccLogInfo>();
	private List<AccLogInfo> listACCLOGOff = new ArrayList<AccLogInfo>();
	/**
	 * 0 selects the driving list and 1 the stop list; it is kept across new queries, so each reply
	 * refreshes the tab the user last picked.
	 */
	private int intViewType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 创建并获取Activity
		super.onCreate(savedInstanceState);
		// 设置Activity的主layout
		setContentView(R.layout.activity_report_acc_record);
		intViewType = 0;
		// 获取公共信息
		ashare = (AppShare) getApplicationContext();

		btnTopReturn = (Button) findViewById(R.id.btTopReturn);
		btnTopReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 关闭当前Activity
				finish();
			}
		});

		btTopRight = (Button) findViewById(R.id.btTopRight);
		btTopRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogMessage(ReportAccRecordActivity.this);
			}
		});

		layfind = (RelativeLayout) findViewById(R.id.lay_find);
		layfind.setVisibility(View.GONE);
		btnFind = (Button) findViewById(R.id.btnFind);
		btnFind.setOnClickListener(_OnClickListener);
		btnAccOn = (Button) findViewById(R.id.btnAccOn);
		btnAccOn.setOnClickListener(_OnClickListener);

		btnAccOff = (Button) findViewById(R.id.btnAccOff);
		btnAccOff.setOnClickListener(_OnClickListener);

		btnDate = (Button) findViewById(R.id.btnDate);
		btnStarTime = (Button) findViewById(R.id.btnStaTime);
		btnEndTime = (Button) findViewById(R.id.btnEndTime);

		btnDate.setOnClickListener(_OnClickListener);
		btnStarTime.setOnClickListener(_OnClickListener);
		btnEndTime.setOnClickListener(_OnClickListener);
		// 默认状态
		firstLoad = true;

		lvMessageCenter = (ListView) findViewById(R.id.lvMessageCenter);
		lvMessageCenter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 点击事件
			}
		});

		// getStringDate ends with a space, so this yields the date, a space, then the time, the
		// same shape the presets use.
		mStartTime = getStringDate(0) + "00:00:01";
		mEndTime = getStringDate(0) + "23:59:59";

		// 初始化日期对话框控件
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);
		mSecond = c.get(Calendar.SECOND);
		// Labels the date button with the current date; the time buttons keep their layout text
		// until a time is picked.
		updateDisplay();

		// Any failure in reading the extra or looking up the device is ignored, and the query
		// below still runs with whatever mdeviceid holds.
		try {
			Bundle extras = getIntent().getBundleExtra("deviceid");
			mdeviceid = StringUtil.getStringFromBundle(extras, "deviceid",
					"-1");
			mdeviceInfo = ashare.getCurrentDeviceInfo(Integer
					.parseInt(mdeviceid));
		} catch (Exception ex) {
		}
		// 刷新数据
		refreshDevicesData();
		// Starts the first query for today's window once the views, the adapter and the device id
		// are in place.
		handler.sendEmptyMessage(1);
	}

	private void refreshDevicesData() {
		// Binds to the initial empty listACCLOG so the handler has an adapter to notify before any
		// reply arrives.
		imif = new ItemAccLogInfoAdapter(this, listACCLOG);
		lvMessageCenter.setAdapter(imif);
	}

	/**
	 * Called after each reply and on tab clicks: it points listACCLOG at the list for the current
	 * tab and builds a fresh adapter, so rows appended by either task appear without notifying an
	 * older adapter.
	 */
	private void refreshDevicesData2() {
		if (intViewType == 0) {
			listACCLOG = listACCLOGOn;
		} else {
			listACCLOG = listACCLOGOff;
		}
		imif = new ItemAccLogInfoAdapter(this, listACCLOG);
		lvMessageCenter.setAdapter(imif);
	}

	private void reSort() {
		List<AccLogInfo> newList = new ArrayList<AccLogInfo>();
		int count = listACCLOG.size();
		listACCLOGOn.clear();
		for (int i = 0; i < count; i++) {
			AccLogInfo msg = listACCLOG.get(i);
			String str = "";
			if (msg.getBegin_driving_time().length() > 0) {
				str = msg.getBegin_driving_time();
			} else {
				str = msg.getStop_time();
			}
			Date time1 = null;
			if (str.contains("/")) {
				time1 = DateUtil.parseDate2(str);
			} else {
				time1 = DateUtil.parseDate(str);
			}
			if (newList.size() > 0) {
				for (int j = 0; j < newList.size(); j++) {
					AccLogInfo msg1 = newList.get(j);
					String str1 = "";
					if (msg1.getBegin_driving_time().length() > 0) {
						str1 = msg1.getBegin_driving_time();
					} else {
						str1 = msg1.getStop_time();
					}
					Date time2 = null;
					if (str1.contains("/")) {
						time2 = DateUtil.parseDate2(str1);
					} else {
						time2 = DateUtil.parseDate(str1);
					}
					if (j == 0) {
						if (time1.getDate() - time2.getDate() <= 0
								&& time1.getTime() - time2.getTime() < 0) {
							newList.add(msg);
							break;
						}
					} else if (j == newList.size() - 1) {
						// 最后位置
						if (time1.getDate() - time2.getDate() >= 0
								&& time1.getTime() - time2.getTime() > 0) {
							newList.add(msg);
							break;
						}
						newList.add(j - 1, msg);
						break;
					} else {
						AccLogInfo msg2 = newList.get(j + 1);
						String str2 = "";
						if (msg2.getBegin_driving_time().length() > 0) {
							str2 = msg2.getBegin_driving_time();
						} else {
							str2 = msg2.getStop_time();
						}
						Date time3 = null;
						if (str2.contains("/")) {
							time3 = DateUtil.parseDate2(str2);
						} else {
							time3 = DateUtil.parseDate(str2);
						}
						if (time1.getDate() - time2.getDate() >= 0
								&& time1.getTime() - time2.getTime() > 0
								&& time1.getDate() - time3.getDate() >= 0
								&& time1.getTime() - time3.getTime() > 0) {
							newList.add(j - 1, msg);
							break;
						}
					}
				}
			} else {
				newList.add(msg);
			}
		}
		listACCLOGOn = newList;
	}

	/**
	 * The service method name goes first and the arguments are one '$'-joined string of device id,
	 * start and end, e.g. id 12 gives "12$" then the start, "$" and the end.
	 */
	private void getStopReport() {
		new LoadGetStopRecordDataTask().execute(new String[] {
				"xbd_ReprtStopDriving", mdeviceid + "$" + mStartTime + "$"
						+ mEndTime });
	}

	private void getDrivingReport() {
		new LoadGetDrivingRecordDataTask().execute(new String[] {
				"xbd_ReprtDriving", mdeviceid + "$" + mStartTime + "$"
						+ mEndTime });
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Both tasks run at the same time, and each one only appends to its own list. That is
			// why the lists are emptied here, before either task starts. The shown adapter may hold
			// one of them, so it is notified.
			switch (msg.what) {
			case 1:
				// 清空
				listACCLOGOn.clear();
				listACCLOGOff.clear();
				imif.notifyDataSetChanged();
				// 加载停车和行驶记录
				getStopReport();
				getDrivingReport();
				break;
			}
		}
	};
	View.OnClickListener _OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// The two tab buttons only switch which already loaded list is shown; no request is
			// sent.
			case R.id.btnAccOn:
				intViewType = 0;
				refreshDevicesData2();
				break;
			case R.id.btnAccOff:
				intViewType = 1;
				refreshDevicesData2();
				break;
			case R.id.btnFind:
				// The window is built from button text: the date as year-month-day with the month
				// shown as mMonth + 1 and no zero padding, then a space, then hour:minute:second
				// unpadded, e.g. hour 9, minute 5, second 7 gives "9:5:7".
				mStartTime = btnDate.getText().toString().trim() + " "
						+ btnStarTime.getText().toString().trim();
				mEndTime = btnDate.getText().toString().trim() + " "
						+ btnEndTime.getText().toString().trim();
				btnFind.setEnabled(false);// 开始查询不允许再点击
				layfind.setVisibility(View.GONE);
				handler.sendEmptyMessage(1);
				break;
			case R.id.btnDate:
				showDialog(DATE_DIALOG_ID);
				break;
			case R.id.btnStaTime:
				currentTIME_DIALOG_ID = TIME_DIALOG_ID01;
				showDialog(TIME_DIALOG_ID01);
				break;
			case R.id.btnEndTime:
				currentTIME_DIALOG_ID = TIME_DIALOG_ID02;
				showDialog(TIME_DIALOG_ID02);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Index of the preset last chosen in the time dialog; it persists, so the dialog reopens on
	 * that choice, and its start value 0 (today) matches the window set in onCreate.
	 */
	int sindex = 0;

	// 提示对话框
	private void showDialogMessage(Context ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		final CharSequence[] items = { "今天", "昨天", "前一小时", "前三小时", "自定义时间段" };
		builder.setTitle("请选择时间点");
		// Picking an item only records it in sindex; the positive button is what applies it.
		builder.setSingleChoiceItems(items, sindex,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sindex = which;
					}
				});
		builder.setPositiveButton("查找",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						layfind.setVisibility(View.GONE);
						if (sindex == 0) {
							mStartTime = getStringDate(0) + "00:00:01";
							mEndTime = getStringDate(0) + "23:59:59";
						} else if (sindex == 1) {
							mStartTime = getStringDate(-1) + "00:00:01";
							mEndTime = getStringDate(-1) + "23:59:59";
						} else if (sindex == 2) {
							// Hour presets end at the current moment: index 2 covers the hour
							// before now, index 3 the three hours before, both in full yyyy-MM-dd
							// HH:mm:ss form.
							mStartTime = getStringDateTime(-1);
							mEndTime = getStringDateTime(0);
						} else if (sindex == 3) {
							mStartTime = getStringDateTime(-3);
							mEndTime = getStringDateTime(0);
						} else if (sindex == 4) {
							// The custom period only reveals the date and time panel; its query
							// runs when btnFind is pressed.
							layfind.setVisibility(View.VISIBLE);
							return;
						} else {
							return;
						}
						// Only the four preset choices reach this point and start a new query.
						handler.sendEmptyMessage(1);
					}
				});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	/**
	 * Shifts today by value days (0 today, -1 yesterday) and formats with a trailing space so
	 * callers can append a time directly.
	 */
	private String getStringDate(int value) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, value);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd ");
		return sdf.format(calendar.getTime());
	}

	/**
	 * Shifts now by value hours; Calendar.add crosses midnight, so at 00:30 a value of -1 gives
	 * 23:30 of the previous day.
	 */
	private String getStringDateTime(int value) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.HOUR_OF_DAY, value);// 1前一小时， 3,前三个小时
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(calendar.getTime());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID:
			return new DatePickerDialog(this, mDateSetListener, mYear, mMonth,
					mDay);
		case TIME_DIALOG_ID01:
			return new TimePickerDialog(this, mTimeSetListener, mHour, mMinute,
					true);
		case TIME_DIALOG_ID02:
			return new TimePickerDialog(this, mTimeSetListener, mHour, mMinute,
					true);
		case 8:
			if (dialog == null) {
				dialog = ProgressDialog.show(ReportAccRecordActivity.this, "",
						"", true);
			}
			// 设置ProgressDialog 是否可以按退回按键取消
			dialog.setCancelable(true);
			// 设置ProgressDialog 提示信息
			dialog.setMessage("正在查找 ...");
			break;
		}
		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every display so a reused picker opens at the latest stored date or time
		// rather than the one it was built with.
		switch (id) {
		case DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
			break;
		case TIME_DIALOG_ID01:
			((TimePickerDialog) dialog).updateTime(mHour, mMinute);
			break;
		case TIME_DIALOG_ID02:
			((TimePickerDialog) dialog).updateTime(mHour, mMinute);
			break;
		}
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// The month is stored as the 0-based index the picker reports; updateDisplay adds 1
			// for the label.
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDisplay();
		}
	};
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Both time dialogs write the same fields; currentTIME_DIALOG_ID decides which button
			// the new time labels.
			mHour = hourOfDay;
			mMinute = minute;
			updateTimeDisplay();
		}
	};

	private void updateDisplay() {
		// For example, mMonth 2 and mDay 5 append "-3-5" after the year, with no zero padding.
		btnDate.setText(new StringBuilder().append(mYear).append("-")
				.append(mMonth + 1).append("-").append(mDay).append(""));
	}

	private void updateTimeDisplay() {
		if (currentTIME_DIALOG_ID == TIME_DIALOG_ID01) {
			btnStarTime.setText(new StringBuilder().append(mHour).append(":")
					.append(mMinute).append(":").append(mSecond).append(""));
		} else if (currentTIME_DIALOG_ID == TIME_DIALOG_ID02) {
			btnEndTime.setText(new StringBuilder().append(mHour).append(":")
					.append(mMinute).append(":").append(mSecond).append(""));
		}
	}

	/* 获取行驶 信息 */
	class LoadGetDrivingRecordDataTask extends AsyncTask<String, Integer, String> {
		// 可变长的输入参数，与AsyncTask.exucute()对应
		@Override
		protected String doInBackground(String... params) {
			// Runs off the UI thread; params[0] is the service method name and params[1] the
			// '$'-joined argument string.
			return HttpWebServicesPost2.GetFromWsData(params[0], params[1]);
		}

		@SuppressLint("LongLogTag")
		@Override
		// doInBackground返回时触发，换句话说，就是doInBackground执行完后触发
		// 这里的String result参数就是上面方法返回的结果
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A custom-period search disabled btnFind; its reply allows the next one.
			btnFind.setEnabled(true);
			String errorMsg = null;
			// 请求失败(null)时不更新列表
			if (result == null) {
				return;
			}
			// 返回 json数据
			Log.i("LoadGetDrivingRecordDataTask", result);
			// A reply is used only if it contains the ReportDrivingViewGet marker and braces,
			// parses as JSON, has an empty errmsg and a total above zero; otherwise the list keeps
			// what it had.
			if (result.contains("ReportDrivingViewGet")) {
				if (result.contains("{") && result.contains("}")) {
					// 解析json
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(result);
						errorMsg = jsonObject.getString("errmsg");
					} catch (JSONException e) {
						e.printStackTrace();
						errorMsg = e.getMessage();
					}
					if (errorMsg.length() == 0) {
						int total = 0;
						try {
							total = jsonObject.getInt("total");
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						if (total > 0) {
							JSONArray rows = null;
							try {
								rows = jsonObject.getJSONArray("rows");
								// Rows are appended, not replaced, because the handler cleared the
								// list before the request. A row that fails to parse stops the
								// loop, but rows added before it stay and are still shown.
								for (int i = 0; i < rows.length(); i++) {
									JSONObject row = rows.getJSONObject(i);
									AccLogInfo accLog = new AccLogInfo();
									accLog.setDeviceid(Integer.parseInt(row.getString("deviceid")));
									accLog.setBegin_driving_time(row.getString("begin_driving_time"));
									accLog.setBegin_stop_time(row.getString("begin_stop_time"));
									accLog.setContinued_driving_minutes(row.getString("continued_driving_minutes"));
									accLog.setContinued_driving_mileages(row.getString("continued_driving_mileages"));
									listACCLOGOn.add(accLog);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Refreshes whichever tab is selected, so a driving reply that arrives
							// while the stop tab is shown rebuilds the adapter on the stop list.
							refreshDevicesData2();
							firstLoad = false;
						}
					}
				}
			}
		}

		@Override
		// 该方法将在执行实际的后台操作前被UI thread调用。
		// 可以在该方法中做一些准备工作，如在界面上显示一个进度条，或者一些控件的实例化，这个方法可以不用实现。
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}

	/* 获取停车 信息 */
	class LoadGetStopRecordDataTask extends AsyncTask<String, Integer, String> {
		// 可变长的输入参数，与AsyncTask.exucute()对应
		@Override
		protected String doInBackground(String... params) {
			return HttpWebServicesPost2.GetFromWsData(params[0], params[1]);
		}

		@SuppressLint("LongLogTag")
		@Override
		// doInBackground返回时触发，换句话说，就是doInBackground执行完后触发
		// 这里的String result参数就是上面方法返回的结果
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String errorMsg = null;
			// 请求失败(null)时不更新列表
			if (result == null) {
				return;
			}
			// 返回 json数据
			Log.i("LoadGetStopRecordDataTask", result);
			// Same checks as the driving reply but with the ReportStopDrivingViewGet marker; rows
			// fill the stop fields and go to listACCLOGOff, and btnFind is not touched here.
			if (result.contains("ReportStopDrivingViewGet")) {
				if (result.contains("{") && result.contains("}")) {
					// 解析json
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(result);
						errorMsg = jsonObject.getString("errmsg");
					} catch (JSONException e) {
						e.printStackTrace();
						errorMsg = e.getMessage();
					}
					if (errorMsg.length() == 0) {
						int total = 0;
						try {
							total = jsonObject.getInt("total");
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						if (total > 0) {
							JSONArray rows = null;
							try {
								rows = jsonObject.getJSONArray("rows");
								for (int i = 0; i < rows.length(); i++) {
									JSONObject row = rows.getJSONObject(i);
									AccLogInfo accLog = new AccLogInfo();
									accLog.setDeviceid(Integer.parseInt(row.getString("deviceid")));
									accLog.setStop_time(row.getString("stop_time"));
									accLog.setEnd_time(row.getString("end_time"));
									accLog.setContinued_stop_minutes(row.getString("continued_stop_minutes"));
									accLog.setLocation(row.getString("location"));
									listACCLOGOff.add(accLog);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							refreshDevicesData2();
							firstLoad = false;
						}
					}
				}
			}
		}

		@Override
		// 该方法将在执行实际的后台操作前被UI thread调用。
		// 可以在该方法中做一些准备工作，如在界面上显示一个进度条，或者一些控件的实例化，这个方法可以不用实现。
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
}
