/*
 * Shows the signed-in user's profile and can post it back to a web service. onCreate binds every
 * view, disables all inputs including the sex spinner, and starts LoadGetUserInfoDetailTask, whose
 * reply fills the fields from the "rows" array of the returned JSON. The save button runs
 * saveData. saveData trims the values, requires nickname and telephone, checks each value with
 * StringUtil.isRight, then sends one "$"-joined string through LoadUserInfoUpdateDataTask. A
 * server result of "1" closes the screen. The password button opens ChangePasswordViewActivity.
 */
package com.mivirex.sdxbd;

import android.annotation.SuppressLint;
import android.content.Intent;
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

/**
 * 个人信息 更新个人信息页面
 */
public class UserInfoUpdateViewActivity extends BaseActivity {
	
	private AppShare ashare;
	 
	private Button btnTopReturn;
	
	private EditText edtNickname;
	private EditText edtName;
	private EditText edtTelphone;
	private Spinner sprSex;
	private EditText edtContact;
	private EditText edtContactTelphone;
	private EditText edtEmail;
	private EditText edtCountry;
	private EditText edtProvince;
	private EditText edtCity;
	private EditText edtArea;
	private EditText edtAddress;
	private EditText edtRemarks;
	
	private Button btnSave;
	private Button btnChangePassword;
	
    /**
     * Spinner entries. Position 0 matches sex code "1" and position 1 matches "2", both when
     * saving and when filling from the detail reply.
     */
    private static String[] mSex={"男","女"};
    
	//适配器
	private ArrayAdapter<String> adapter;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        setContentView(R.layout.activity_user_info_update_view);
        
        ashare = (AppShare)getApplicationContext();  

    	//顶部返回页面按钮
    	btnTopReturn = (Button)findViewById(R.id.btTopReturn);
    	btnTopReturn.setOnClickListener( new Button.OnClickListener(){  
    		public void onClick(View v) 
    		{  
    			UserInfoUpdateViewActivity.this.finish();
    		}  
    	}); 
        
    	edtNickname = (EditText)findViewById(R.id.edtNickname);
    	edtName = (EditText)findViewById(R.id.edtName);
    	edtTelphone = (EditText)findViewById(R.id.edtTelphone);
    	
        //将可选内容与ArrayAdapter连接起来
    	sprSex = (Spinner) findViewById(R.id.sprSex);
        // Uses simple_spinner_item for the closed spinner and, below, simple_spinner_dropdown_item
        // for the open list.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item ,mSex);

        //设置下拉列表的风格
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        //将adapter添加到spinner中
        sprSex.setAdapter(adapter);

        //添加事件Spinner事件监听
        sprSex.setOnItemSelectedListener(new SpinnerSelectedListener());

        //显示下拉列表
        sprSex.setVisibility(View.VISIBLE);
    	
        edtContact = (EditText)findViewById(R.id.edtContact);
    	edtContactTelphone = (EditText)findViewById(R.id.edtContactTelphone);
    	edtEmail = (EditText)findViewById(R.id.edtEmail);
        edtCountry = (EditText)findViewById(R.id.edtCountry);
        edtProvince = (EditText)findViewById(R.id.edtProvince);
        edtCity = (EditText)findViewById(R.id.edtCity);
        edtArea = (EditText)findViewById(R.id.edtArea);
        edtAddress = (EditText)findViewById(R.id.edtAddress);
        edtRemarks = (EditText)findViewById(R.id.edtRemarks);
        
        // All inputs start disabled, and no code in this class enables them again, so their
        // contents come only from the detail reply.
        edtNickname.setEnabled(false);
        edtName.setEnabled(false);
    	edtTelphone.setEnabled(false);
    	sprSex.setEnabled(false);
        
        edtContact.setEnabled(false);
    	edtContactTelphone.setEnabled(false);
    	edtEmail.setEnabled(false);
        edtCountry.setEnabled(false);
        edtProvince.setEnabled(false);
        edtCity.setEnabled(false);
        edtArea.setEnabled(false);
        edtAddress.setEnabled(false);
        edtRemarks.setEnabled(false);
        
        btnSave = (Button)findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new Button.OnClickListener(){//创建监听   
            public void onClick(View v) {    	
            	// saveData disables the button when it sends the request; the reply enables it again.
            	saveData();
            }   
        });
        btnSave.setVisibility(View.VISIBLE);
        
        btnChangePassword = (Button)findViewById(R.id.btnChangePassword);
        btnChangePassword.setOnClickListener(new Button.OnClickListener(){//创建监听   
            public void onClick(View v) {    	
            	Intent intent = new Intent(UserInfoUpdateViewActivity.this, ChangePasswordViewActivity.class);
              	startActivity(intent);
            }   
        });
        
        
        // The load starts only after every view is bound, because onPostExecute writes straight
        // into these fields.
        getData();
    }
    
    //适配器
	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {

        /**
         * Both callbacks are empty. saveData reads the choice directly through
         * getSelectedItemPosition.
         */
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
    
	//保存数据
    private void saveData(){
    	String nickname = edtNickname.getText().toString().trim();
    	String name = edtName.getText().toString().trim();
    	String sex = "";
    	// Position 0 (男) sends "1"; any other position sends "2".
    	if (sprSex.getSelectedItemPosition()==0)
    	{
    		sex = "1";
    	}else{
    		sex = "2";
    	}
    	String telphone = edtTelphone.getText().toString().trim();
    	String contact = edtContact.getText().toString().trim();
    	String contact_telphone = edtContactTelphone.getText().toString().trim();
    	String email= edtEmail.getText().toString().trim();
    	
    	String country = edtCountry.getText().toString().trim();
    	String province = edtProvince.getText().toString().trim();
    	String city = edtCity.getText().toString().trim();
    	String address = edtAddress.getText().toString().trim();
    	String remarks = edtRemarks.getText().toString().trim();
    	
    	String username = ashare.getmUserInfo().getUsername();

    	// An empty nickname shows the field's hint as the message and stops. Telephone is handled
    	// the same way below.
    	if(nickname.length() <= 0){
    		ToastUtil.showToast(getApplicationContext(), this.edtNickname.getHint().toString());
    		return;
    	}
    	
    	// Each isRight check stops the save at the first value it rejects. Name, contact and the
    	// remaining values may be empty; only nickname and telephone must be non-empty.
    	if (!StringUtil.isRight(this.getApplicationContext(), nickname)){
			return;
		}

    	if(telphone.length() <= 0){
    		ToastUtil.showToast(getApplicationContext(), this.edtTelphone.getHint().toString());
    		return;
    	}

    	if (!StringUtil.isRight(this.getApplicationContext(), telphone)){
			return;
		}
    	
    	if (!StringUtil.isRight(this.getApplicationContext(), name)){
			return;
		}
    	
    	
    	if (!StringUtil.isRight(this.getApplicationContext(), contact)){
			return;
		}
    	
    	if (!StringUtil.isRight(this.getApplicationContext(), contact_telphone)){
			return;
		}
    	
    	if (!StringUtil.isRight(this.getApplicationContext(), email)){
			return;
		}
    	
    	
    	if (!StringUtil.isRight(this.getApplicationContext(), country)){
			return;
		}
    	
    	if (!StringUtil.isRight(this.getApplicationContext(), province)){
			return;
		}
    	
    	if (!StringUtil.isRight(this.getApplicationContext(), city)){
			return;
		}
    	
    	
    	if (!StringUtil.isRight(this.getApplicationContext(), address)){
			return;
		}
    	
    	if (!StringUtil.isRight(this.getApplicationContext(), remarks)){
			return;
		}
    	
    	int userid = ashare.getmUserInfo().getUserid();
    	
    	// Disabled before the request starts, so repeated taps cannot send duplicate updates while
    	// one is in flight.
    	btnSave.setEnabled(false);
    	new LoadUserInfoUpdateDataTask().execute(
	            "xbd_UserInfoUpdate",  //把函数里面的参数传进去
	            userid + "$" + nickname + "$" + name +  "$" + sex + "$" +
	            telphone + "$" + contact + "$" + contact_telphone + "$" + email +  "$" + 
	            country + "$" + province + "$" + city + "$" + address + "$" + remarks + "$" +
	            username + "$" + "127.0.0.1" + "$" + "android"
	            );
    	
    }
    
    //获取数据
    private void getData(){
    	// The detail request sends only the user id, converted to a decimal string.
    	new LoadGetUserInfoDetailTask().execute(
	            "xbd_UserInfoDetail",  //把函数里面的参数传进去
	            ashare.getmUserInfo().getUserid() + ""
	            );
    }
    
    class LoadUserInfoUpdateDataTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			
			return HttpWebServicesPost.GetFromWsData(params[0],params[1]);	
		}
		@SuppressLint("LongLogTag")
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The button is re-enabled first, so every exit below, including a null reply or an
			// ignored one, allows another try.
			btnSave.setEnabled(true);
			String errmsg = null;
			JSONObject obj = null;
			if(result == null)
			{
				ToastUtil.showErrorToast(getApplicationContext(), getApplicationContext().getString(R.string.errorstate)+" : " + getApplicationContext().getString(R.string.networderror));
			}else{
				Log.i("LoadUserInfoUpdateDataTask", result);
				if (!result.contains("{") || !result.contains("}"))
				{
					return;
				}
				// A reply without the "UserInfoViewUpdate" marker is ignored without a message.
				if (!result.contains("UserInfoViewUpdate"))
				{
					return;
				}
				
				try {
					obj = new JSONObject(result);
					// If parsing fails or "errmsg" is missing, the exception message becomes
					// errmsg, so it appears in the failure toast below.
					errmsg = obj.getString("errmsg");
				} catch (JSONException e1) {
					e1.printStackTrace();
					errmsg = e1.getMessage();
				}
				
				if(errmsg.length() == 0){
	
					String r= "";
					try {
						// If "result" is missing, r stays "" and is treated as failure.
						r = obj.getString("result");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					if (r.equals("1"))
					{
						ToastUtil.showErrorToast(UserInfoUpdateViewActivity.this, "修改成功");
						// Closes the screen only on success. On failure the screen stays open with
						// the button enabled for another attempt.
						UserInfoUpdateViewActivity.this.finish();
					}else{
						ToastUtil.showErrorToast(UserInfoUpdateViewActivity.this, "修改失败");
					}
				}else{
					ToastUtil.showErrorToast(UserInfoUpdateViewActivity.this, "修改失败,错误信息:" + errmsg);
				}
		  }
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
    
    //个人信息详细
    class LoadGetUserInfoDetailTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			
			return HttpWebServicesPost.GetFromWsData(params[0],params[1]);	
		}
		@SuppressLint("LongLogTag")
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String errmsg = null;
			JSONObject obj = null;
			// total starts at 0, so a reply without "total" leaves the fields untouched.
			int total = 0;
			if(result == null)
			{
				ToastUtil.showErrorToast(getApplicationContext(), getApplicationContext().getString(R.string.errorstate)+" : " + getApplicationContext().getString(R.string.networderror));
			}else{
				Log.i("LoadGetUserInfoDetailTask", result);
				// The marker check runs before the brace check. A reply missing either one returns
				// without a message.
				if (!result.contains("UserInfoDetailViewGet"))
	        	{
	        		return;
	        	}
				
				if (!result.contains("{") || !result.contains("}"))
				{
					return;
				}
				
				try {
					obj = new JSONObject(result);
					errmsg = obj.getString("errmsg");
				} catch (JSONException e1) {
					e1.printStackTrace();
					errmsg = e1.getMessage();
				}
				
				if(errmsg.length() == 0){
					try {
						total = obj.getInt("total");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					if (total > 0)
					{
						try {
							JSONArray array;
							array = obj.getJSONArray("rows");
							// Every row writes into the same fields. With two rows, the fields end
							// up showing row index 1.
							for (int i=0;i<array.length();i++)
			            	{
								JSONObject subObj;
								subObj = array.getJSONObject(i);
								
								edtNickname.setText(subObj.getString("nickname"));
								edtName.setText(subObj.getString("name"));
								// A sex of "1" or "" selects position 0 (男). Any other value, for
								// example "2", selects position 1.
								if (subObj.getString("sex").equals("1") ||  subObj.getString("sex").equals(""))
								{	
									sprSex.setSelection(0);
								}else{
									sprSex.setSelection(1);
								}
								edtTelphone.setText(subObj.getString("telphone"));
								
								edtContact.setText(subObj.getString("contact"));
								edtContactTelphone.setText(subObj.getString("contacttelphone"));
								edtEmail.setText(subObj.getString("email"));
								edtCountry.setText(subObj.getString("country"));
								edtProvince.setText(subObj.getString("province"));
								edtCity.setText(subObj.getString("city"));
								edtAddress.setText(subObj.getString("address"));
								edtRemarks.setText(subObj.getString("remarks"));
							}
							
						} catch (JSONException e) {
							// A missing key in a row stops filling at that key. Fields already set
							// keep their new values, and the rest keep their old ones.
							e.printStackTrace(); 
						}
					}
					
				}
		  }
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
}
