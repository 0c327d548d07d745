/*
 * Edits one device record picked from the app-wide device list by the id passed in the
 * "deviceinfo" bundle, and sends the changes to a web service. onCreate wires the views, starts a
 * background request for the device-type list, then fills the form from the record; when that list
 * arrives, the type spinner gets a new adapter and the record's type is selected again. Spinner
 * choices are copied into the text fields that savedata reads, and savedata validates the fields,
 * joins them with "$" and posts them on a second AsyncTask whose JSON reply decides the toast. The
 * two stored spinner positions stop selection callbacks from overwriting values that came from the
 * record.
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
import com.mivirex.sdxbd.db.DeviceInfo;
import com.mivirex.sdxbd.db.HttpWebServicesPost;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUpdateViewActivity extends BaseActivity {

	private Button btnTopReturn;//返回
	private EditText edtDeviceno;//设备id
	private EditText edtSimcard;//手机号
	private EditText edtDeviceType;//设备类型
	private Spinner sprDeviceType;//设备类型
	private EditText edtLisenseplate;//车牌号码
	private EditText edtBrand;//品牌型号
	private EditText edtBodycolor;//车身颜色
	private Spinner sprBodyColor;//车身颜色
	private Button btnSave;//保存
	private Spinner sprSubordinate_type;//设备下级联网方
	private int mDeviceTypePos, mBodyColorPos;//下拉框已同步到输入框的位置：initdata选中时的事件不覆盖原值（原值可不在列表中）

	/**
	 * The record being edited, set by getData; initdata, initdata2 and savedata all read it, so
	 * getData must run before any of them.
	 */
	private DeviceInfo mdeviceinfo;

	private AppShare ashare;

	/**
	 * Holds one entry until the type reply replaces it; being static, a replaced list stays in
	 * place for later instances in the same process.
	 */
	private static String[] mDeviceType={"其他"};

	private ArrayAdapter<String> adapter;

	private ArrayAdapter<String> adapter1;

	/**
	 * Position 0 is sent as "1" and position 1 as "2" (savedata adds 1, initdata maps "2" back to
	 * position 1).
	 */
	private static final String[] mSubordinate_type = {
		"汽车设备",
		"电摩设备"
	};

	private ArrayAdapter<String> adapter2;

	/**
	 * A record colour not in this list leaves the spinner on its default item, while the text
	 * field keeps the record's own value.
	 */
	private static final String[] mBody_color = {
		"白色",
		"黑色",
		"灰色",
		"蓝色",
		"绿色",
		"红色",
		"棕色",
		"黄色"
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_update_view);
		ashare = (AppShare)getApplicationContext();
		btnTopReturn = (Button)findViewById(R.id.btTopReturn);
		btnTopReturn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		edtDeviceno = (EditText) findViewById(R.id.edtDeviceno);
		edtSimcard = (EditText) findViewById(R.id.edtSimcard);
		edtDeviceType = (EditText) findViewById(R.id.edtDeviceType);
		// These three fields cannot be typed into; the type field changes only when code selects a
		// different spinner position.
		edtDeviceno.setEnabled(false);
		edtSimcard.setEnabled(false);
		edtDeviceType.setEnabled(false);
		sprDeviceType = (Spinner) findViewById(R.id.sprDeviceType);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mDeviceType);
		//第三步：为适配器设置下拉列表下拉时的菜单样式。
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		//第四步：将适配器添加到下拉列表上
		sprDeviceType.setAdapter(adapter);
		// The same listener class serves the subordinate spinner, but it only acts when the event
		// comes from sprDeviceType.
		sprDeviceType.setOnItemSelectedListener(new SpinnerSelectedListener1());
		sprDeviceType.setVisibility(View.VISIBLE);
		// The user cannot change the type here; initdata and initdata2 still select it from code.
		sprDeviceType.setEnabled(false);
		edtLisenseplate = (EditText) findViewById(R.id.edtLisenseplate);
		sprSubordinate_type = (Spinner) findViewById(R.id.sprSubordinate_type);
		adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mSubordinate_type);
		//第三步：为适配器设置下拉列表下拉时的菜单样式。
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		//第四步：将适配器添加到下拉列表上
		sprSubordinate_type.setAdapter(adapter1);
		// The listener ignores this spinner; savedata reads its position directly.
		sprSubordinate_type.setOnItemSelectedListener(new SpinnerSelectedListener1());
		sprSubordinate_type.setVisibility(View.VISIBLE);
		edtBrand = (EditText) findViewById(R.id.edtBrand);
		edtBodycolor = (EditText) findViewById(R.id.edtBodycolor);
		sprBodyColor = (Spinner) findViewById(R.id.sprBodyColor);
		adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mBody_color);
		//第三步：为适配器设置下拉列表下拉时的菜单样式。
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		//第四步：将适配器添加到下拉列表上
		sprBodyColor.setAdapter(adapter2);
		sprBodyColor.setOnItemSelectedListener(new SpinnerSelectedListener2());
		sprBodyColor.setVisibility(View.VISIBLE);
		btnSave = (Button)findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// savedata disables the button when it starts the AsyncTask; the reply enables it
				// again.
				savedata();
			}
		});

		// The type request is only started here; its onPostExecute runs on the UI thread after
		// onCreate returns, so mdeviceinfo is already set when initdata2 uses it.
		getDeviceType();
		getData();
		initdata();
		
	}

	/**
	 * Copies the record into the form; for each spinner it selects the first exact match and
	 * stores the resulting position, so the later callback for that same position leaves the text
	 * alone. Example: colour "紫色" is not in mBody_color, no match is found, the spinner stays at 0
	 * and mBodyColorPos is 0, so the callback for 0 returns and the text still reads "紫色".
	 */
	private void initdata(){
		edtDeviceno.setText(mdeviceinfo.getDeviceno());
		edtSimcard.setText(mdeviceinfo.getSimcard());
		edtDeviceType.setText(mdeviceinfo.getDevicetype());
		for (int j = 0; j < mDeviceType.length; j++) {
			if (mdeviceinfo.getDevicetype().equals(mDeviceType[j])) {
				sprDeviceType.setSelection(j);
				break;
			}
		}
		mDeviceTypePos = sprDeviceType.getSelectedItemPosition();
		edtLisenseplate.setText(mdeviceinfo.getLicenseplate());
		// Only user type "3" may edit the licence plate; the same check picks the service name in
		// savedata.
		if(ashare.getmUserInfo().getUsertype().equals("3")){
			edtLisenseplate.setEnabled(true);
		}else{
			edtLisenseplate.setEnabled(false);
		}
		edtBrand.setText(mdeviceinfo.getBrand());
		edtBodycolor.setText(mdeviceinfo.getBody_color());
		for (int i = 0; i < mBody_color.length; i++) {
			if (mdeviceinfo.getBody_color().equals(mBody_color[i])) {
				sprBodyColor.setSelection(i);
				break;
			}
		}
		mBodyColorPos = sprBodyColor.getSelectedItemPosition();
		// Any value other than "2" selects position 0.
		if(mdeviceinfo.getSubordinate_type().equals("2")){
			sprSubordinate_type.setSelection(1);
		}else{
			sprSubordinate_type.setSelection(0);
		}
	}

	/**
	 * Repeats the type part of initdata after the adapter is replaced, because positions now refer
	 * to the new array and mDeviceTypePos must match it.
	 */
	private void initdata2(){
		edtDeviceType.setText(mdeviceinfo.getDevicetype());
		for (int j = 0; j < mDeviceType.length; j++) {
			if (mdeviceinfo.getDevicetype().equals(mDeviceType[j])) {
				sprDeviceType.setSelection(j);
				break;
			}
		}
		mDeviceTypePos = sprDeviceType.getSelectedItemPosition();
	}
	
	/**
	 * Checks run in order and the first failure shows a toast (often the field's hint) and returns
	 * before the button is disabled.
	 */
	private void savedata(){
		String strdeviceno = edtDeviceno.getText().toString().trim();
		String strsimcard = edtSimcard.getText().toString().trim();
		String strdeviceType = edtDeviceType.getText().toString().trim();
		String strgroupid = mdeviceinfo.getGroupid();
		String strsnno = mdeviceinfo.getSnno();
		String strlisensePlate = edtLisenseplate.getText().toString().trim();
		String strbrand = edtBrand.getText().toString().trim();
		String strbodycolor = edtBodycolor.getText().toString().trim();
		// Addition happens before the string join, so position 1 gives 1+1 = 2 and the string "2".
		String strsubordinate_type=sprSubordinate_type.getSelectedItemPosition()+1+"";
		String strremark = mdeviceinfo.getRemarks();
		String strusername = ashare.getmUserInfo().getUsername();
		if(strdeviceno.length()<=0){
			ToastUtil.showToast(
					getApplicationContext(), edtDeviceno.getHint().toString());
			return;
		}
		if(!StringUtil.isRight(getApplicationContext(),
				strdeviceno)){
			return;
		}
		// After trimming, the SIM number must be exactly 11 or 13 characters.
		if(strsimcard.length()==11||strsimcard.length()==13){
			
		}else{
			ToastUtil.showToast(
					getApplicationContext(), edtSimcard.getHint().toString());
			return;
		}
		if(!StringUtil.isRight(getApplicationContext(),
				strsimcard)){
			return;
		}
		if(strdeviceType.length()<=0){
			ToastUtil.showToast(
					getApplicationContext(), edtDeviceType.getHint().toString());
			return;
		}
		if(!StringUtil.isRight(getApplicationContext(),
				strdeviceType)){
			return;
		}
		// The plate needs at least 6 characters: 5 is rejected, 6 passes on to isRight3.
		if(strlisensePlate.length()<=5){
			ToastUtil.showToast(
					getApplicationContext(), edtLisenseplate.getHint().toString());
			return;
		}
		if(!StringUtil.isRight3(getApplicationContext(),
				strlisensePlate)){
			return;
		}
		// Brand has no length check; an empty brand reaches isRight3 as it is.
		if(!StringUtil.isRight3(getApplicationContext(),
				strbrand)){
			return;
		}
		if(!StringUtil.isRight(getApplicationContext(),
				strbodycolor)){
			return;
		}
		// The values are positional and separated only by "$", so their order here must stay as it
		// is; both the record's original device number and the field's value are sent.
		StringBuilder builder = new StringBuilder();
		builder.append(mdeviceinfo.getDeviceid());// 设备ID
		builder.append("$");
		builder.append(strlisensePlate);// 车牌号
		builder.append("$");
		builder.append(strgroupid);// 分组
		builder.append("$");
		builder.append(strsnno);
		builder.append("$");
		builder.append(mdeviceinfo.getDeviceno());// 原来设备号
		builder.append("$");
		builder.append(strdeviceno);// 设备号
		builder.append("$");
		builder.append(strdeviceType);// 设备类型
		builder.append("$");
		builder.append(strsimcard);// 手机号
		builder.append("$");
		builder.append(strbrand);// 品牌型号
		builder.append("$");
		builder.append(strbodycolor);// 车身颜色
		builder.append("$");
		builder.append(strsubordinate_type);// 下级联网方
		builder.append("$");
		builder.append(strremark);// 备注
		builder.append("$");
		builder.append(strusername);// 用户名
		builder.append("$");
		builder.append("127.0.0.1");
		builder.append("$");
		builder.append("android");
		// Validation returns above leave the button enabled; from here it stays disabled until
		// LoadDeviceUpdateDataTask.onPostExecute runs.
		btnSave.setEnabled(false);
		AsyncTask<String, Integer, String> load;
		load = new LoadDeviceUpdateDataTask();
		// Both service names get the same payload; only the user type decides which one is called.
		if(ashare.getmUserInfo().getUsertype().equals("3")){
			load.execute("xbd_DeviceInfoUpdate",
					builder.toString());
		}else{
			load.execute("xbd_ManagerDeviceUpdate",
					builder.toString());
		}
	}

	/*
	 * 获取设备类型
	 */
	private void getDeviceType() {

		// Both filter values are empty, so the payload is just "$".
		StringBuilder builder = new StringBuilder();
		builder.append("");// 设备类型
		builder.append("$");
		builder.append("");// 设备品牌
		AsyncTask<String, Integer, String> load;
		load = new LoadDeviceTypeGetDataTask();
		load.execute("xbd_SysDeviceTypeGet", builder.toString());
	}
	
	/**
	 * Takes the first entry in the shared list whose id equals the bundle's "deviceid"; if none
	 * matches, mdeviceinfo stays null.
	 */
	private void getData(){
		Bundle bundle = getIntent().getBundleExtra("deviceinfo");
		int deviceid = bundle.getInt("deviceid");
		for(int i=0;i<ashare.getmDeviceInfo().size();i++){
			if(ashare.getmDeviceInfo().get(i).getDeviceid()==deviceid){
				mdeviceinfo = ashare.getmDeviceInfo().get(i);
				break;
			}
		}
	}
	
	/**
	 * doInBackground posts on a worker thread; onPostExecute updates the spinner on the UI thread.
	 */
	class LoadDeviceTypeGetDataTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			return HttpWebServicesPost.GetFromWsData(params[0],
					params[1]);
		}

		@SuppressLint("LongLogTag")
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null reply is treated as a network failure.
			if (null == result) {
				ToastUtil.showErrorToast(
						getApplicationContext(),
						getApplicationContext().getString(R.string.errorstate)
								+ " : "
								+ getApplicationContext().getString(
										R.string.networderror));
				return;
			}
			Log.i("LoadDeviceTypeGetDataTask", result);
			String deviceType = "";
			// Replies without braces or without the "SysDeviceTypeViewGet" marker are dropped
			// without a message.
			if (result.contains("{") && result.contains("}")) {
				if (!result.contains("SysDeviceTypeViewGet")) {
					return;
				}
				JSONObject json = null;
				String errmsg = null;
				try {
					json = new JSONObject(result);
					errmsg = json.getString("errmsg");
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse failure stores the exception message as errmsg, so the success
					// branch below is skipped.
					errmsg = e.getMessage();
				}

				if (errmsg.length() == 0) {
					JSONArray jArray = null;
					int total = 0;
					try {
						// A missing "total" leaves it at 0, and nothing on the form changes.
						total = json.getInt("total");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (total > 0) {
						try {
							jArray = json.getJSONArray("rows");
							// Names are trimmed and joined with "&", then split back: rows "A "
							// and "B" give "A&B" and then the array ["A","B"].
							for (int i = 0; i < jArray.length(); i++) {
								JSONObject subObject = jArray.getJSONObject(i);
								if (deviceType.length() == 0) {
									deviceType = subObject.getString(
											"devicetype").trim();
								} else {
									deviceType = deviceType + "&"
											+ subObject.getString("devicetype")
													.trim();
								}
							}
							// The listener indexes mDeviceType by spinner position, so the array
							// and the adapter must be replaced together.
							mDeviceType = deviceType.split("&");
							adapter = new ArrayAdapter<String>(
									DeviceUpdateViewActivity.this,
									android.R.layout.simple_spinner_item,
									mDeviceType);
							// 第三步：为适配器设置下拉列表下拉时的菜单样式。
							adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							// 第四步：将适配器添加到下拉列表上
							sprDeviceType.setAdapter(adapter);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Runs whenever total is positive, even if reading the rows failed part
						// way.
						initdata2();
					}
				}
			}
		}
	}

	class LoadDeviceUpdateDataTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			// 调用接口
			return HttpWebServicesPost.GetFromWsData(params[0],
					params[1]);
		}

		@SuppressLint("LongLogTag")
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Re-enabled before any check, so every reply path, including null or an ignored
			// reply, leaves the button usable.
			btnSave.setEnabled(true);
			if (null == result) {
				ToastUtil.showErrorToast(
						getApplicationContext(),
						getApplicationContext().getString(R.string.errorstate)
								+ " : "
								+ getApplicationContext().getString(
										R.string.networderror));
				return;
			}
			Log.i("LoadDeviceUpdateDataTask", result);
			if (result.contains("{") && result.contains("}")) {
				// The reply must carry the "DeviceInfoViewUpdate" marker or it is ignored.
				if (!result.contains("DeviceInfoViewUpdate")) {
					return;
				}
				JSONObject json = null;
				String errmsg = null;
				try {
					json = new JSONObject(result);
					errmsg = json.getString("errmsg");
				} catch (JSONException e) {

					e.printStackTrace();
					errmsg = e.getMessage();
				}
				if (errmsg.length() == 0) {
					String res = "";
					try {
						res = json.getString("result");

					} catch (JSONException e) {

						e.printStackTrace();
					}
					// Only "1" counts as success and closes the screen; a missing "result" leaves
					// res empty and shows the failure toast.
					if (res.equals("1")) {
						ToastUtil.showErrorToast(
								DeviceUpdateViewActivity.this,
								"修改成功");
						finish();
					} else {
						ToastUtil.showErrorToast(
								DeviceUpdateViewActivity.this,
								"修改失败");
					}
				} else {
					// A non-empty errmsg, including a JSON parse message, is shown to the user.
					ToastUtil.showErrorToast(
							DeviceUpdateViewActivity.this,
							"修改失败,错误信息:" + errmsg);
				}
			}

		}
	}
	
	/**
	 * Removes each /, :, *, ?, <, >, |, double quote, newline and tab; in the regex, "\\:" is an
	 * escaped colon, so a backslash is kept. Example: "a/b:c\t" becomes "abc".
	 */
	public static String stringFilter(String str)throws PatternSyntaxException{     
		String regEx="[/\\:*?<>|\"\n\t]";//要过滤掉的字符  
		Pattern p = Pattern.compile(regEx);       
		Matcher m = p.matcher(str);       
		return m.replaceAll("");   
	}
	
	//使用数组形式操作
	private class SpinnerSelectedListener1 implements AdapterView.OnItemSelectedListener{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			// A callback with no item view is ignored.
			if(view==null){
				return;
			}
			// Only a position different from the stored one copies a name into the text field, so
			// the callback for the selection set from the record does nothing.
			if(parent.getId()==R.id.sprDeviceType && position!=mDeviceTypePos){
				mDeviceTypePos = position;
				edtDeviceType.setText(mDeviceType[position]);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	}

	private class SpinnerSelectedListener2 implements AdapterView.OnItemSelectedListener{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			// This listener is attached only to the colour spinner, so no id check is needed; the
			// stored position plays the same role as in the type listener.
			if(view==null || position==mBodyColorPos){
				return;
			}
			mBodyColorPos = position;
			
			edtBodycolor.setText(mBody_color[position]);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	}


}
