/*
 * Shows each device's daily mileage between a start and an end date. onCreate sets the defaults to
 * seven days ago and today. updateDisplay writes the dates into the two labels and calls getData,
 * which reads them back, rejects spans over 30 days and starts LoadGetDayMileInfoDataTask. That
 * task posts to the web service, groups the returned rows by deviceno into mDayMileInfo and
 * rebinds the list. The two date dialogs share the six date fields with updateDisplay.
 */
package com.mivirex.sdxbd;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.mivirex.sdxbd.Adapter.ItemDayMileInfoAdapter;
import com.mivirex.sdxbd.Unit.DateUtil;
import com.mivirex.sdxbd.Unit.ToastUtil;
import com.mivirex.sdxbd.db.DayMileInfo;
import com.mivirex.sdxbd.db.HttpWebServicesPost;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportDayMileActivity extends BaseActivity {
	/**
	 * One entry per device. onPostExecute refills it and the adapter built in refreshReportData
	 * displays it.
	 */
	ArrayList<DayMileInfo> mDayMileInfo = new ArrayList<DayMileInfo>();
	private ListView lvReportCenter;
	private TextView txtStartDate, txtEndDate;
	private Button btnTopReturn;

	private AppShare ashare;
	String mStartTime = "", mEndTime = "";
	static final int DATE_DIALOG_ID1 = 1;
	private ItemDayMileInfoAdapter imif;
	static final int DATE_DIALOG_ID2 = 2;
	/**
	 * Index 1 holds the start date and index 2 the end date. Months are zero-based as in Calendar,
	 * so updateDisplay adds one before showing them.
	 */
	private int mYear1, mYear2;
	private int mMonth1, mMonth2;
	private int mDay1, mDay2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_day_mile);
		ashare = (AppShare) this.getApplicationContext();
		btnTopReturn = (Button) this.findViewById(R.id.btTopReturn);
		txtStartDate = (TextView) findViewById(R.id.txtStartDate);
		txtStartDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID1);
			}
		});
		txtEndDate = (TextView) findViewById(R.id.txtEndDate);
		txtEndDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID2);
			}
		});

		// 设置默认日期
		final Calendar c = Calendar.getInstance();
		// The default start is seven days before today and the default end is today, so the first
		// query covers a span of 7 days.
		c.add(Calendar.DATE, -7);
		mYear1 = c.get(Calendar.YEAR);
		mMonth1 = c.get(Calendar.MONTH);
		mDay1 = c.get(Calendar.DAY_OF_MONTH);
		final Calendar c2 = Calendar.getInstance();
		c2.add(Calendar.DATE, 0);
		mYear2 = c2.get(Calendar.YEAR);
		mMonth2 = c2.get(Calendar.MONTH);
		mDay2 = c2.get(Calendar.DAY_OF_MONTH);
		// 顶部返回按钮
		btnTopReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		lvReportCenter = (ListView) findViewById(R.id.lvReportCenter);
		// The adapter is bound to the still-empty list before updateDisplay runs the first query,
		// so the result only has to refresh it.
		refreshReportData();
		updateDisplay();
	}

	private void getData() {
		String Userid = ashare.getmUserInfo().getUserid() + "";
		String level = ashare.getmUserInfo().getUsertype();
		// parentid ends up as the user's id on every branch, whatever the user type.
		String parentid = Userid;
		if (!level.equals("3")) {
			if (level.equals("4")) {
				parentid = ashare.getmUserInfo().getUserid() + "";
			} else
				parentid = ashare.getmUserInfo().getUserid() + "";
		}
		// The dates are parsed back from the labels, so they must stay in the yyyy-MM-dd form that
		// updateDisplay writes.
		String starttime = txtStartDate.getText().toString().trim();
		String endtime = txtEndDate.getText().toString().trim();

		Date Startdate = DateUtil.parseDate(starttime, "yyyy-MM-dd");
		Date enddate = DateUtil.parseDate(endtime, "yyyy-MM-dd");
		GregorianCalendar bgn = new GregorianCalendar();
		GregorianCalendar end = new GregorianCalendar();
		bgn.setTime(Startdate);
		end.setTime(enddate);
		// Whole days between the dates, at 86400000 ms per day, with any partial day dropped by
		// the long division. For example, the 1st to the 31st gives 30 and is allowed, while the
		// 1st to the 1st of the next 31-day month gives 31 and is refused.
		Long day = (end.getTimeInMillis() - bgn.getTimeInMillis()) / 86400000;
		if (day > 30) {
			ToastUtil.showErrorToast(
					getApplicationContext(),
					(getApplicationContext()
							.getString(R.string.errorstate)
							+ " : 查询天数不能超过30天"));
		} else
			new LoadGetDayMileInfoDataTask()
					.execute(new String[] {
							"xbd_ReprtMileOilByMileDay",
							"0" + "$"
									+ parentid
									+ "$"
									+ "$"
									+ starttime + "$" + endtime
									+ "$" + "1" });
	}

	/*****
	 * 刷新日里程列表
	 *************/
	private void refreshReportData() {
		imif = new ItemDayMileInfoAdapter(ReportDayMileActivity.this,
				mDayMileInfo);
		lvReportCenter.setAdapter(imif);
	}

	private void refreshReportDataChange() {
		imif.notifyDataSetChanged();
	}

	/**
	 * Shifts today by the given number of days and formats it with a trailing space after the day.
	 */
	private String getStringDate(int date) {
		Calendar c = Calendar.getInstance();
		c.add(c.DATE, date);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd ");
		return sdf.format(c.getTime());
	}

	/**
	 * params[0] is the web service method name and params[1] is the "$"-joined argument string.
	 */
	class LoadGetDayMileInfoDataTask extends AsyncTask<String, Integer, String> {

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
						(getApplicationContext()
								.getString(R.string.errorstate)
								+ " : " + getApplicationContext().getString(
										R.string.networderror)));
				return;
			}
			Log.i("LoadGetDayMileInfoDataTask", result);
			// A reply without this marker text is dropped with no message and the list is left as
			// it was.
			if (!result.contains("ReportMileOilViewGet"))
				return;
			if (result.contains("{") && result.contains("}")) {
				JSONObject jsonRoot = null;
				try {
					jsonRoot = new JSONObject(result);
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				String errmsg = null;
				try {
					errmsg = jsonRoot.getString("errmsg");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// Cleared before rebuilding, so a new query replaces the old rows instead of
				// adding to them.
				mDayMileInfo.clear();
				if (errmsg.length() == 0) {
					int totalcount = 0;
					try {
						totalcount = jsonRoot.getInt("total");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					if (totalcount > 0) {
						JSONArray jsonArray;
						try {
							jsonArray = jsonRoot.getJSONArray("rows");
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObjarray = jsonArray
										.getJSONObject(i);
								String deviceno = jsonObjarray
										.getString("deviceno");
								DayMileInfo daymile = new DayMileInfo();
								int index = -1;
								// A linear search by deviceno, so several daily rows for one
								// device merge into a single entry.
								for (int j = 0; j < mDayMileInfo.size(); j++) {
									if (mDayMileInfo.get(j).deviceno
											.equals(deviceno)) {
										index = j;
										daymile = mDayMileInfo.get(j);
										break;
									}
								}
								// Device-level fields come only from the first row seen for that
								// device.
								if (index <= -1) {
									daymile.deviceno = deviceno;
									daymile.car_id = jsonObjarray
											.getString("car_id");
									daymile.devicetype = jsonObjarray
											.getString("devicetype");
									daymile.companyname = jsonObjarray
											.getString("companyname");
								}
								DayMileInfo.MileInfo mileInfo = daymile.new MileInfo();
								mileInfo.day_time = jsonObjarray
										.getString("daytime");
								// The mileage is parsed as a float and truncated, so "12.9"
								// becomes 12.
								mileInfo.miles = (int) Float
										.parseFloat(jsonObjarray
												.getString("miles"));
								daymile.data.add(mileInfo);
								// The list is re-sorted after each add, which keeps every device's
								// days in ascending day_time order.
								if (daymile.data.size() >= 2) { // 二个或二个以上对象就要排序

									Collections.sort(daymile.data,
											new Comparator<DayMileInfo.MileInfo>() {
												@Override
												public int compare(
														DayMileInfo.MileInfo o1,
														DayMileInfo.MileInfo o2) {
													if (Date.parse(o1.day_time) > Date
															.parse(o2.day_time)) {
														return 1;
													} else if (Date
															.parse(o1.day_time) < Date
															.parse(o2.day_time)) {
														return -1;
													} else {
														return 0;
													}
												}
											});
								}

								// A new device is appended. An existing one is written back at its
								// own index, and it is the same object that was found.
								if (index <= -1) {
									mDayMileInfo.add(daymile);
								} else {
									mDayMileInfo.set(index, daymile);
								}

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				// A new adapter is built rather than calling notifyDataSetChanged. This also runs
				// when errmsg is non-empty or total is 0, and then it shows the cleared list.
				refreshReportData();
			} else {
				return;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID1:
			return new DatePickerDialog(this, mDateSetListener1, mYear1,
					mMonth1, mDay1);
		case DATE_DIALOG_ID2:
			return new DatePickerDialog(this, mDateSetListener2, mYear2,
					mMonth2, mDay2);
		}
		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DATE_DIALOG_ID1:
			((DatePickerDialog) dialog).updateDate(mYear1, mMonth1, mDay1);
			break;
		case DATE_DIALOG_ID2:
			((DatePickerDialog) dialog).updateDate(mYear2, mMonth2, mDay2);
			break;
		}
	}

	/**
	 * Stores the chosen start date, then refreshes the labels and the query.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener1 = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker dp, int year, int monthOfYear,
				int dayOfMonth) {
			mYear1 = year;
			mMonth1 = monthOfYear;
			mDay1 = dayOfMonth;
			updateDisplay();
			getData();
		}
	};
	/**
	 * Stores the chosen end date. The query is issued through updateDisplay.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener2 = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker dp, int year, int monthOfYear,
				int dayOfMonth) {
			mYear2 = year;
			mMonth2 = monthOfYear;
			mDay2 = dayOfMonth;
			updateDisplay();
		}
	};

	private void updateDisplay() {
		// Zero-pads month and day. For example, mMonth1 2 shows as "03" and day 5 as "05".
		txtStartDate.setText(new StringBuilder().append(mYear1).append("-")
				.append((mMonth1 + 1) <= 9 ? "0" + (mMonth1 + 1) : mMonth1 + 1)
				.append("-").append((mDay1 <= 9) ? "0" + mDay1 : mDay1)
				.toString());
		txtEndDate.setText(new StringBuilder().append(mYear2).append("-")
				.append((mMonth2 + 1) <= 9 ? "0" + (mMonth2 + 1) : mMonth2 + 1)
				.append("-").append((mDay2 <= 9) ? "0" + mDay2 : mDay2)
				.toString());
		// Each label refresh also issues a query, so every date change reloads the list.
		getData();
	}
}
