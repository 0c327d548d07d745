/*
 * Handles user login: it restores saved credentials and checkbox states from the shared
 * preferences store and writes each checkbox change back immediately. Login runs on a button tap,
 * or at start when auto-login is checked and AppShare.isExistSystem() is false. autologin
 * validates the fields, disables the button, shows a progress dialog and starts LoadLoginDataTask,
 * which posts to the web service in the background. onPostExecute parses the JSON reply. On
 * success it saves or clears the credentials, fills the shared UserInfo and opens
 * MainViewActivity. On failure it shows a status dialog that a helper thread tells the handler to
 * dismiss after 3 seconds.
 */
package com.mivirex.sdxbd;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.mivirex.sdxbd.Unit.BitmapUtil;
import com.mivirex.sdxbd.Unit.StringUtil;
import com.mivirex.sdxbd.Unit.ToastUtil;
import com.mivirex.sdxbd.db.HttpWebServicesPost;
import com.mivirex.sdxbd.db.UserInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginViewActivity extends BaseActivity {
	private Button btnRegsiter;
	private Button btnForgotPassword;
	private Button btnLogin;
	private CheckBox chkLoginRemember;
	private CheckBox chkLoginAuto;
	private EditText edtUsername;
	private EditText edtPassword;
	/**
	 * Trimmed values captured when a request starts; onPostExecute saves these, not whatever the
	 * fields hold by the time the reply arrives.
	 */
	private String musername = "";
	private String mpassword = "";
	
	private Context ctx = null;
    private SharedPreferences sp = null;
	private SharedPreferences.Editor editor = null;
	private AppShare ashare = null;
	/**
	 * One dialog at a time: each status step dismisses the current one before showing its own, and
	 * handler message 1 dismisses whichever is showing.
	 */
	private ProgressDialog dialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_view);
		getWindow().setBackgroundDrawable(BitmapUtil.getBGBitmap(this, R.drawable.loginbg));
		
		ashare = (AppShare) getApplicationContext();		
		
		// Each time this screen is created, the shared device list and user info are replaced with
		// empty ones, clearing data from any earlier login.
		ashare.setmDeviceInfo(new ArrayList<>());
		ashare.setmUserInfo(new UserInfo());
		
		ctx = getApplicationContext();
		sp = ctx.getSharedPreferences(ashare.getPagename()+".APP_REMENBER",Context.MODE_PRIVATE);
		editor = sp.edit();

		chkLoginRemember = (CheckBox)findViewById(R.id.chkLoginRemember);
		chkLoginAuto = (CheckBox)findViewById(R.id.chkLoginAuto);
		btnRegsiter = (Button)findViewById(R.id.btnRegsiter);
		btnForgotPassword = (Button)findViewById(R.id.btnForgotPassword);
		btnLogin = (Button)findViewById(R.id.btnLogin);

		btnRegsiter.setOnClickListener(_OnClickListener);
		btnForgotPassword.setOnClickListener(_OnClickListener);
		btnLogin.setOnClickListener(_OnClickListener);
		
		// Both checkboxes persist their state at once as "1" or "0".
		chkLoginRemember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
	        public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {  
	            editor.putString(ashare.getPagename()+".app_loginremember", isChecked ? "1":"0");
	            editor.commit();
	        }  
	    });  
		
		chkLoginAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
	        public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {  
	            editor.putString(ashare.getPagename()+".app_loginauto", isChecked ? "1":"0");
	            editor.commit();
	        }  
	    }); 
		
		edtUsername = (EditText)findViewById(R.id.edtUsername);
		edtPassword = (EditText)findViewById(R.id.edtPassword);
		// Restoring happens after the listeners are attached, so setChecked writes the same value
		// straight back.
		if(sp != null){
			String username = sp.getString(ashare.getPagename()+".app_username", "");
			String password = sp.getString(ashare.getPagename()+".app_password", "");
			edtUsername.setText(username);
			edtPassword.setText(password);
			String check1 = sp.getString(ashare.getPagename()+".app_loginremember", "0");
			String check2 = sp.getString(ashare.getPagename()+".app_loginauto", "0");
			chkLoginRemember.setChecked(check1.equals("1") ? true:false); 
			chkLoginAuto.setChecked(check2.equals("1") ? true:false); 
		}
		// Auto-login needs both the saved auto flag and isExistSystem() false.
		if(chkLoginAuto.isChecked()){
			if(!ashare.isExistSystem()){
				autologin();
			}
		}
	}
	
	/**
	 * One listener serves all three buttons by view id; the login button uses the same autologin
	 * path as startup.
	 */
	View.OnClickListener _OnClickListener = new View.OnClickListener() {   
    	public void onClick(View v) {   
    		switch(v.getId()){
	    		case R.id.btnRegsiter:{
	    			Intent intent = new Intent(LoginViewActivity.this, RegisterViewActivity.class);
					startActivity(intent);    
	    			break;
	    		}
	    		case R.id.btnForgotPassword:{
	    			Intent intent = new Intent(LoginViewActivity.this, ForgotPasswordViewActivity.class);
					startActivity(intent);    
	    			break;
	    		}
	    		case R.id.btnLogin:{
	    			autologin();
	    			break;
	    		}
    		}
    	}
	};
	
	/**
	 * Checks run in order: an empty username shows its hint as a toast; a failed
	 * StringUtil.isRight check returns with no toast here; an empty password shows its hint. The
	 * button stays disabled until onPostExecute.
	 */
	private void autologin(){
    	String username = edtUsername.getText().toString().trim();
		String password = edtPassword.getText().toString().trim();
		if(username.length() <= 0){
			ToastUtil.showToast(getApplicationContext(), edtUsername.getHint().toString());
			return;
		}
		if(!StringUtil.isRight(getApplicationContext(), username)){
			return;
		}
		if(password.length() <= 0){
			ToastUtil.showToast(getApplicationContext(), edtPassword.getHint().toString());
			return;
		}
		btnLogin.setEnabled(false);
		dialog = ProgressDialog.show(this, "", "正在登录 ...", true); 
		musername = username;
		mpassword = password;
		new LoadLoginDataTask().execute("xbd_UserInfoLogin",username+"$"
				+StringUtil.getMD5(password)+"$"+"android"+"$"+"info"+"$"+"127.0.0.1");
    }
	
	/**
	 * doInBackground runs off the main thread; onPostExecute runs back on it, so the views can be
	 * touched there.
	 */
	class LoadLoginDataTask extends AsyncTask<String, Integer, String> {
    	
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
    	@Override
		protected String doInBackground(String... params) {
    		// A null return is treated as a network error in onPostExecute.
    		return HttpWebServicesPost.GetFromWsData(params[0],params[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The button is re-enabled and the progress dialog closed before any checks, so every
			// outcome, even an ignored reply, leaves the screen usable.
			btnLogin.setEnabled(true);
			try{
				if(dialog != null){
					dialog.dismiss();
					dialog = null;
				}
			}
			catch (Exception e) {
			}
			if(result == null){
				ToastUtil.showErrorToast(LoginViewActivity.this,getString(R.string.errorstate)+" : "+getString(R.string.networderror));
				return;
			}
			Log.i("LoadLoginDataTask", result);

			int total = 0;
			// Replies without braces, or without "UserInfoViewLogin", are dropped with no message.
			if(result.contains("{") && result.contains("}")){
				if(!result.contains("UserInfoViewLogin"))
					return;
				
				JSONObject obj = null;
				String errmsg = null;
				String resultinfo = null; 
				// If parsing fails, errmsg takes the exception message, so the reply falls into
				// the else branch below and that message is shown.
				try {
					obj = new JSONObject(result);
					errmsg = obj.getString("errmsg");
					resultinfo = obj.getString("result");
				} catch (JSONException e2) {
					e2.printStackTrace();
					errmsg = e2.getMessage();
				}
				// An empty errmsg means the server handled the request; only result "1" counts as
				// accepted, and anything else shows the failure dialog for 3 seconds.
				if(errmsg.length() == 0){
					if(!resultinfo.equals("1")){
						try{
							if(dialog != null){
								dialog.dismiss();
								dialog = null;
							}
							dialog = ProgressDialog.show(LoginViewActivity.this, "", "登录失败", true);
						}
						catch (Exception e) {
						}
						// The thread only sleeps and then posts message 1; the dismissal itself
						// happens in handler on the main thread.
						new Thread() {
			                public void run() {
			                    try {
			                        // 让进度条显示3秒后，自动消失
			                        Thread.sleep(3000);
			                    } catch (InterruptedException e) {
			                        e.printStackTrace();
			                    }
			                    handler.sendEmptyMessage(1);
			                    return;
			                }
			            }.start(); 
						return;
					}

					// If total is missing it stays 0, so the block below is skipped and nothing
					// further happens.
					try {
						total = obj.getInt("total");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					if(total > 0){
						String nickname = "";
						String usertype = "";
						int userid = 0;
						try {
							JSONArray rows = obj.getJSONArray("rows");
							// With several rows, the last row's userid, nickname and usertype win.
							for(int i = 0; i < rows.length(); i++){
								JSONObject row = rows.getJSONObject(i);
								userid = row.getInt("userid");
								nickname = row.getString("nickname");
								usertype = row.getString("usertype");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// With remember checked, both values are stored. Otherwise both are
						// blanked, so the next start shows empty fields.
						if(chkLoginRemember.isChecked()){
							if(editor != null){
								editor.putString(ashare.getPagename()+".app_username", musername);
								editor.putString(ashare.getPagename()+".app_password", mpassword);
								editor.commit();
							}
						}
						else{
							if(editor != null){
								editor.putString(ashare.getPagename()+".app_username", "");
								editor.putString(ashare.getPagename()+".app_password", "");
								editor.commit();
							}
						}
						
						try{
							if(dialog != null){
								dialog.dismiss();
								dialog = null;
							}
							dialog = ProgressDialog.show(LoginViewActivity.this, "", "登录成功", true); 
						}
						catch (Exception e) {
						}
						// Fills the shared UserInfo and sets the AppShare flags that later screens
						// read; login flag true, existSystem false, firstSearch and
						// firstLoadDevices true.
						ashare.getmUserInfo().setUsername(musername);
						ashare.getmUserInfo().setPassword(mpassword);
						ashare.getmUserInfo().setUserid(userid);
						ashare.getmUserInfo().setNickname(nickname);
						ashare.getmUserInfo().setUsertype(usertype);
						ashare.getmUserInfo().setLoginFlag(true);
						ashare.setExistSystem(false);
						ashare.setFirstSearch(true);
						ashare.setFirstLoadDevices(true);
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						Intent intent = new Intent(LoginViewActivity.this, MainViewActivity.class);
						startActivity(intent); 
						
						// Message 1 dismisses the success dialog, and finish takes the login
						// screen off the back stack.
						handler.sendEmptyMessage(1);
						finish();
					}
				}
				else{
					// The exact text "error username or password" and any errmsg containing "lock"
					// get fixed messages. Other errors show errmsg itself. Each dialog is
					// dismissed after 3 seconds.
					if(errmsg.equals("error username or password")){
						try{
							if(dialog != null){
								dialog.dismiss();
								dialog = null;
							}
							dialog = ProgressDialog.show(LoginViewActivity.this, "", "错误的登录名称或者密码，请重新输入", true); 
						}
						catch (Exception e) {
						}
						new Thread() {
			                public void run() {
			                    try {
			                        // 让进度条显示3秒后，自动消失
			                        Thread.sleep(3000);
			                    } catch (InterruptedException e) {
			                        e.printStackTrace();
			                    }
			                    handler.sendEmptyMessage(1);
			                    return;
			                }
			            }.start(); 
					}
					else if(errmsg.contains("lock")){
						try{
							if(dialog != null){
								dialog.dismiss();
								dialog = null;
							}
							dialog = ProgressDialog.show(LoginViewActivity.this, "", "该用户已被锁定，请联系客服人员", true);
						}
						catch (Exception e) {
						}
						new Thread() {
			                public void run() {
			                    try {
			                        // 让进度条显示3秒后，自动消失
			                        Thread.sleep(3000);
			                    } catch (InterruptedException e) {
			                        e.printStackTrace();
			                    }
			                    handler.sendEmptyMessage(1);
			                    return;
			                }
			            }.start();
					}
					else{
						try{
							if(dialog != null){
								dialog.dismiss();
								dialog = null;
							}
							dialog = ProgressDialog.show(LoginViewActivity.this, "", errmsg, true); 
						}
						catch (Exception e) {
						}
						new Thread() {
			                public void run() {
			                    try {
			                        // 让进度条显示3秒后，自动消失
			                        Thread.sleep(3000);
			                    } catch (InterruptedException e) {
			                        e.printStackTrace();
			                    }
			                    handler.sendEmptyMessage(1);
			                    return;
			                }
			            }.start();
					}
				}
			}
		}
    }
	
	/**
	 * Only what == 1 is acted on: it dismisses the current dialog but leaves the field set, and
	 * other codes are ignored.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()  
    {  
        public void handleMessage(Message msg)  
        {   
            if (msg.what == 1)  
            {  
                try {
                	if(dialog != null){
                		dialog.dismiss();
                	}
                } catch (Exception e) {
                }  
            }  
        }  
    };  
}
