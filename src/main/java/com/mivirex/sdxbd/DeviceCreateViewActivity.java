/*
 * Shows a form for registering a device, fills a device-type spinner from a web service when it
 * opens, and saves the form through a second web-service call. onCreate wires the views and starts
 * the type lookup. The save button runs savedata, which checks the fields, joins them into one
 * '$'-separated string and starts LoadDeviceCreateDataTask. Both AsyncTask subclasses make the
 * network call in doInBackground and read the JSON reply in onPostExecute on the UI thread. The
 * shared static mDeviceType array feeds both the spinner and the selection listener.
 */
package com.mivirex.sdxbd;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.mivirex.sdxbd.Unit.StringUtil;
import com.mivirex.sdxbd.Unit.ToastUtil;
import com.mivirex.sdxbd.db.HttpWebServicesPost;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceCreateViewActivity extends BaseActivity {

	private Button btnTopReturn, btnSave;

	private Spinner sprDeviceType, sprSubordinate_type;
	private EditText edtDeviceno, edtSimcard, edtDeviceType;
	private EditText edtLisenseplate, edtBrand, edtBodycolor;

	/**
	 * Default list of one entry until the type lookup succeeds; being static, a list loaded once
	 * stays for later instances of this activity.
	 */
	private static String[] mDeviceType = new String[] { "其他" };
	private static final String[] mSubordinate_type = new String[] { "汽车设备", "电摩设备" };

	private ArrayAdapter<String> adapter, adapter1;

	/**
	 * Application object holding the signed-in user; savedata reads the username and user type
	 * from it.
	 */
	private AppShare ashare = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_create_view);

		// 初始化
		ashare = (AppShare) getApplicationContext();

		btnTopReturn = (Button) findViewById(R.id.btTopReturn);
		btnTopReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DeviceCreateViewActivity.this.finish();
			}
		});

		edtDeviceno = (EditText) findViewById(R.id.edtDeviceno);
		edtSimcard = (EditText) findViewById(R.id.edtSimcard);

		edtDeviceType = (EditText) findViewById(R.id.edtDeviceType);
		sprDeviceType = (Spinner) findViewById(R.id.sprDeviceType);
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mDeviceType);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sprDeviceType.setAdapter(adapter);
		sprDeviceType.setOnItemSelectedListener(new SpinnerSelectedListener());
		sprDeviceType.setVisibility(View.VISIBLE);

		edtLisenseplate = (EditText) findViewById(R.id.edtLisenseplate);

		sprSubordinate_type = (Spinner) findViewById(R.id.sprSubordinate_type);
		adapter1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mSubordinate_type);

		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sprSubordinate_type.setAdapter(adapter1);
		sprSubordinate_type
				.setOnItemSelectedListener(new SpinnerSelectedListener());
		sprSubordinate_type.setVisibility(View.VISIBLE);
		edtBrand = (EditText) findViewById(R.id.edtBrand);
		edtBodycolor = (EditText) findViewById(R.id.edtBodycolor);
		btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// savedata disables the button when it starts the request; the reply enables it
				// again.
				savedata();
				
			}
		});
		
		// Starts the asynchronous lookup, so the spinner shows the default entry until the reply
		// replaces its adapter.
		getDeviceType();
	}

	/**
	 * Shared by both spinners, but only the device-type spinner copies its choice into
	 * edtDeviceType; savedata reads that field, so the user may also type a value by hand.
	 */
	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// Selection events that carry no item view are ignored.
			if (view == null) {
				return;
			}

			// 设备类型下拉框选中时同步到输入框
			if (parent.getId() == R.id.sprDeviceType) {
				// pos indexes the current mDeviceType, which matches the adapter because both are
				// replaced together when the list loads.
				edtDeviceType.setText(mDeviceType[pos]);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Both request fields are empty, so the payload sent is the single separator "$".
	 */
	private void getDeviceType() {
		StringBuilder datastr = new StringBuilder();

		// 用户名
		datastr.append("");

		datastr.append("$");
		// 设备号
		datastr.append("");

		LoadDeviceTypeGetDataTask t = new LoadDeviceTypeGetDataTask();
		t.execute(
				"xbd_SysDeviceTypeGet", datastr.toString()
				);
	}
	
	private void savedata(){
		String strDeviceno = edtDeviceno.getText().toString().trim();			//设备编号
		String strSimcard = edtSimcard.getText().toString().trim();					//SIM卡号
		String strDeviceType = edtDeviceType.getText().toString().trim();		//设备类型
		String strLisenseplate = edtLisenseplate.getText().toString().trim();	//车牌编号
		String strBrand = edtBrand.getText().toString().trim();					//车辆品牌车型
		String strBodyColor = edtBodycolor.getText().toString().trim();			//车身颜色
		// Sends a one-based index, so the first spinner item gives "1" and the second gives "2".
		String strSubordinate_type = (sprSubordinate_type.getSelectedItemPosition() + 1)+"";	//所属分类ID
		String strUsername = ashare.getmUserInfo().getUsername();					//用户名
		
		// Each check stops at the first failure; for an empty field the toast shows the field's
		// own hint text.
		if(strDeviceno.length() <= 0){
			ToastUtil.showToast(
					this.getApplicationContext(),
					this.edtDeviceno.getHint().toString()
					);
			return;
		}else{
			if(!StringUtil.isRight(this.getApplicationContext(), strDeviceno)){
				return;
			}
		}
		
		// Only 11 or 13 characters pass; a 12-character SIM number shows the hint and stops.
		if(strSimcard.length() == 11||strSimcard.length() == 13){
			
		}else{
			ToastUtil.showToast(
					this.getApplicationContext(),
					this.edtSimcard.getHint().toString()
					);
			return;
		}
		
		if(!StringUtil.isRight(this.getApplicationContext(), strSimcard)){
			return;
		}
		
		if(strDeviceType.length() <= 0){
			ToastUtil.showToast(
					this.getApplicationContext(),
					this.edtDeviceType.getHint().toString()
					);
			return;
		}else{
			if(!StringUtil.isRight(this.getApplicationContext(), strDeviceType)){
				return;
			}
		}
		
		// At least six characters are needed; a five-character plate is rejected.
		if(strLisenseplate.length() <= 5){
			ToastUtil.showToast(
					this.getApplicationContext(),
					this.edtLisenseplate.getHint().toString()
					);
			return;
		}else{
			if(!StringUtil.isRight(this.getApplicationContext(), strLisenseplate)){
				return;
			}
		}
		
		// Brand and colour may be empty, as they only go through StringUtil.isRight.
		if(!StringUtil.isRight(this.getApplicationContext(), strBrand)){
			return;
		}
		
		if(!StringUtil.isRight(this.getApplicationContext(), strBodyColor)){
			return;
		}
		
		//车牌编号
		StringBuilder datastr = new StringBuilder();
		datastr.append(strLisenseplate);
		datastr.append("$");
		datastr.append("-1");
		datastr.append("$");
		datastr.append("");
		datastr.append("$");
		datastr.append(strDeviceno);
		datastr.append("$");
		datastr.append(strDeviceType);
		datastr.append("$");
		datastr.append(strSimcard);
		datastr.append("$");
		datastr.append(strBrand);
		datastr.append("$");
		datastr.append(strBodyColor);
		datastr.append("$");
		datastr.append(strSubordinate_type);
		datastr.append("$");
		datastr.append("");
		datastr.append("$");
		datastr.append(strUsername);
		datastr.append("$");
		datastr.append("127.0.0.1");
		datastr.append("$");
		datastr.append("android");
		
		// Reached only once every check passes, so a failed check leaves the button enabled.
		btnSave.setEnabled(false);
		LoadDeviceCreateDataTask t = new LoadDeviceCreateDataTask();
		// Users of type "3" go to xbd_DeviceInfoCreate and all others to xbd_ManagerDeviceCreate,
		// with the same payload.
		if(ashare.getmUserInfo().getUsertype().equals("3")){
			t.execute("xbd_DeviceInfoCreate", datastr.toString());
		}else{
			t.execute("xbd_ManagerDeviceCreate", datastr.toString());
		}
		
	}

	class LoadDeviceTypeGetDataTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		@SuppressLint("LongLogTag")
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null reply is reported as a network error and the default list stays.
			if (result == null) {
				ToastUtil.showErrorToast(
						getApplicationContext(),
						getApplicationContext()
								.getString(R.string.errorstate)
								+ " : "
								+ getApplicationContext().getString(
										R.string.networderror));
				return;
			}

			Log.i("LoadDeviceTypeGetDataTask", result);

			// 获得返回的json数据
			if (!result.contains("{") || !result.contains("}")) {
				return;
			}
			if (!result.contains("SysDeviceTypeViewGet")) {
				return;
			}

			String errmsg = null;
			JSONObject jobject = null;
			try {
				jobject = new JSONObject(result);
				errmsg = jobject.getString("errmsg");
			} catch (JSONException e1) {
				e1.printStackTrace();
				errmsg = e1.getMessage();
			}

			// The list changes only when errmsg is empty and total is above zero; a missing total
			// stays 0 and leaves the list as it is.
			if (errmsg.length() == 0) {
				int total = 0;// 获得返回的设备类型总数

				try {
					total = jobject.getInt("total");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				if (total > 0) {
					try {
						String strDeviceTypes = "";
						JSONArray rows = jobject.getJSONArray("rows");
						int count = rows.length();
						// Names are trimmed and joined with '&', then split back, so rows "A" and
						// "B" become {"A","B"}.
						for (int i = 0; i < count; i++) {
							JSONObject rowObj = rows.getJSONObject(i);
							if (strDeviceTypes.length() == 0) {
								strDeviceTypes = rowObj.getString("devicetype")
										.trim();
							} else {
								strDeviceTypes += "&"
										+ rowObj.getString("devicetype").trim();
							}
						}

						mDeviceType = strDeviceTypes.split("&");

						// A new adapter is needed because the old one still wraps the previous
						// array.
						adapter = new ArrayAdapter<String>(
								DeviceCreateViewActivity.this,
								android.R.layout.simple_spinner_item,
								mDeviceType);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						sprDeviceType.setAdapter(adapter);

					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {
			return HttpWebServicesPost.GetFromWsData(params[0],
					params[1]);
		}
	}
	
	class LoadDeviceCreateDataTask extends AsyncTask<String, Integer, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		@SuppressLint("LongLogTag")
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The button is re-enabled before any early return, so every reply, including null,
			// allows another attempt.
			btnSave.setEnabled(true);
			if (result == null) {
				ToastUtil.showErrorToast(
						getApplicationContext(),
						getApplicationContext()
						.getString(R.string.errorstate)
						+ " : "
						+ getApplicationContext().getString(
								R.string.networderror));
				return;
			}
			
			Log.i("LoadDeviceCreateDataTask", result);
			
			// 获得返回的json数据
			if (!result.contains("{") || !result.contains("}")) {
				return;
			}
			// Both create methods are expected to answer with the same marker name.
			if (!result.contains("DeviceInfoViewCreate")) {
				return;
			}
			
			String errmsg = null;
			JSONObject jobject = null;
			try {
				jobject = new JSONObject(result);
				errmsg = jobject.getString("errmsg");
			} catch (JSONException e1) {
				e1.printStackTrace();
				errmsg = e1.getMessage();
			}
			
			if (errmsg.length() == 0) {
				String strResult = "";
				try {
					strResult = jobject.getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Only "1" counts as success and closes the screen; any other value, including the
				// empty default when the key is missing, reports failure and keeps the form.
				if(strResult.equals("1")){
					ToastUtil.showErrorToast(
							DeviceCreateViewActivity.this,
							"创建成功"
							);
					finish();
				}else{
					ToastUtil.showErrorToast(
							DeviceCreateViewActivity.this,
							"创建失败"
							);
				}
			}else{
				ToastUtil.showErrorToast(
						DeviceCreateViewActivity.this,
						"创建失败,错误信息:" + errmsg
						);
			}
		}
		
		@Override
		protected String doInBackground(String... params) {
			// params[0] is the service method name and params[1] the '$'-joined payload built by
			// the caller.
			return HttpWebServicesPost.GetFromWsData(params[0],
					params[1]);
		}
	}
}
