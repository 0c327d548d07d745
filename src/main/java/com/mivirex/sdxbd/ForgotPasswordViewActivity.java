/*
 * Sends a password-reset request for a user name and verification code. The click handler
 * validates both fields, starts an AsyncTask that posts a "$"-joined payload to the web service,
 * and the task's onPostExecute checks the JSON reply and shows the outcome in a toast. The screen
 * stays open whatever the reply is.
 */
package com.mivirex.sdxbd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mivirex.sdxbd.Unit.StringUtil;
import com.mivirex.sdxbd.Unit.ToastUtil;
import com.mivirex.sdxbd.db.HttpWebServicesPost;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordViewActivity extends Activity {

	private Button btnTopReturn;//返回
	private EditText edtLogin;//用户名
	private EditText edtXorcode;//验证码

	private Button btnReset;//重设

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password_view);
		btnTopReturn = (Button)findViewById(R.id.btTopReturn);
		btnTopReturn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		edtLogin = (EditText) findViewById(R.id.edtLogin);
		edtXorcode = (EditText) findViewById(R.id.edtXorcode);
		btnReset = (Button)findViewById(R.id.btnReset);
		btnReset.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// saveData only starts the task and returns, so the button is disabled just while
				// saveData runs on the UI thread, not until the reply comes back.
				btnReset.setEnabled(false);
				saveData();
				btnReset.setEnabled(true);
			}

		});
	}

	private void saveData(){
		String strlogin = edtLogin.getText().toString().trim();
		// Holds the value typed into edtXorcode.
		String strsimcard = edtXorcode.getText().toString().trim();
		// Empty and too-short names get the same hint toast; after trimming, at least 6 characters
		// are needed, so "abc12" is rejected.
		if(strlogin.length()<=0){
			ToastUtil.showToast(
					getApplicationContext(), edtLogin.getHint().toString());
			return;
		}else if(strlogin.length()<6){
			ToastUtil.showToast(
					getApplicationContext(), edtLogin.getHint().toString());
			return;
		}
		if(!StringUtil.isRight(getApplicationContext(),
				strlogin)){
			return;
		}
		if(strsimcard.length()<=0){
			ToastUtil.showToast(
					getApplicationContext(), edtXorcode.getHint().toString());
			return;
		}
		if(!StringUtil.isRight(getApplicationContext(),
				strsimcard)){
			return;
		}
		AsyncTask<String, Integer, String> load;
		load = new LoadForgotPasswordDataTask();
		load.execute("xbd_UserInfoForgot", strlogin + "$"
				+ strsimcard + "$" + "admin" + "$" + "127.0.0.1" + "$"
				+ "android");
	}

	class LoadForgotPasswordDataTask extends AsyncTask<String, Integer, String> {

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
			if (null == result) {
				ToastUtil.showErrorToast(
						getApplicationContext(),
						getApplicationContext().getString(R.string.errorstate)
						+ " : "
						+ getApplicationContext().getString(
								R.string.networderror));
				return;
			}
			Log.i("LoadForgotPasswordDataTask", result);
			if (result.contains("{") && result.contains("}")) {
				// The reply must carry the "UserInfoViewResetPassword" marker; other JSON replies
				// are dropped without a message.
				if (!result.contains("UserInfoViewResetPassword")) {
					return;
				}
				JSONObject json = null;
				String errmsg = null; 
				try {
					json = new JSONObject(result);
					errmsg = json.getString("errmsg"); 
				} catch (JSONException e) {

					e.printStackTrace();
					// A parse error message becomes errmsg and is shown in the failure toast
					// below.
					errmsg = e.getMessage();
				}
				if (errmsg.length() == 0) {
					String res = "";
					try{
						res = json.getString("result"); 

					} catch (JSONException e) {

						e.printStackTrace();
					}
					// Only the string "1" counts as success; a missing "result" leaves res empty
					// and reports failure.
					if (res.equals("1")) {
						ToastUtil.showErrorToast(
								getApplicationContext(),
								"重设成功");
					} else {
						ToastUtil.showErrorToast(
								getApplicationContext(),
								"重设失败");
					}
				}else {
					ToastUtil.showErrorToast(
							getApplicationContext(),
							"重设失败,错误信息:" + errmsg);
				}
			}
		}
	}

}
