/*
 * Lets the user switch push notifications on or off with one button whose label follows the
 * current state. onCreate restores the state from a flag in a per-package SharedPreferences file.
 * Each click flips the state: settingPush sends the new flag, the user, the language and device
 * details to a web service on a background AsyncTask, writes the flag back to preferences and
 * relabels the button. The preference and the label change at once, without waiting for the server
 * reply, which LoadGetPushSettingTask only logs and parses.
 */
package com.mivirex.sdxbd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.mivirex.sdxbd.Unit.ToastUtil;
import com.mivirex.sdxbd.db.HttpWebServicesPost;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息 -> 推送设置
 */
public class UserInfoPushsettingViewActivity extends BaseActivity {
	
	/**
	 * Application object cast to AppShare. It supplies the user, token, package-name prefix for
	 * preference keys and app version.
	 */
	private AppShare ashare;
	
	private View btnTopReturn;
	
	private Button btnPushSetting;
	

	private String token_key = "";
	private Context ctx = null;
	private SharedPreferences sp = null;
	private SharedPreferences.Editor editor = null;
	/**
	 * Local copy of the push state, true when the stored flag is "1". It sets the button label and
	 * decides which flag the next click sends.
	 */
	private boolean isRec;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_info_pushsetting_view);
        
        ashare = (AppShare)getApplicationContext();  

    	//顶部返回页面按钮
    	btnTopReturn = (Button)findViewById(R.id.btTopReturn);
    	btnTopReturn.setOnClickListener( new Button.OnClickListener(){  
    		public void onClick(View v) 
    		{  
    			UserInfoPushsettingViewActivity.this.finish();
    		}  
    	}); 
    	
    	btnPushSetting = (Button)findViewById(R.id.btnPushSetting);
    	btnPushSetting.setOnClickListener(new Button.OnClickListener(){//创建监听   
            public void onClick(View v) {   
            	setPushData();
            }   
        });   
        
        //读取 密匙数据
        token_key = ashare.getToken_key();
        ctx = getApplicationContext();
        // The preference file name and every key in it are prefixed with ashare.getPagename(), so
        // reads and writes of push_setting_flag must use the same prefix.
        sp = ctx.getSharedPreferences(ashare.getPagename() + ".APP_REMENBER", Context.MODE_PRIVATE);
        editor = sp.edit();
        if (sp != null)//读取 上次保存的信息
        {
        	token_key = sp.getString(ashare.getPagename() + ".push_setting_token", "");
        	
        }
        
        // Defaults to "0", so a first launch with no stored flag starts with isRec false and the
        // label 启用推送.
        String flag = "0";
        if (null != sp) {
        	flag = sp.getString(ashare.getPagename() + ".push_setting_flag", "0");
        }
        if (flag.equals("1"))
        {
        	isRec = true;
        }else{
        	isRec = false;
        }
        initRec();
    }
	
    /**
     * Inverts the current state. While receiving (isRec true) it sends "0" to stop push; otherwise
     * it sends "1" to start it.
     */
    private void setPushData() {
    	String flag = "0";
    	if (isRec)
        {
        	flag = "0";
        }else{
        	flag = "1";
        }
    	
    	settingPush(flag);
    }
    
    private void settingPush(String flag)
    {
    	String deviceModel = getDeviceInfo();
    	String currentlanguage = Locale.getDefault().getLanguage();//语言
    	int Userid = ashare.getmUserInfo().getUserid();
    	// The second argument is one "$"-joined string in a fixed order: user id, token, "xbdgps",
    	// flag, language code, device info, "jiguang", app version. The device info itself
    	// contains ":" and ";" separators.
    	new LoadGetPushSettingTask().execute(
	            "xbd_UserInfoPushsetting",  //把函数里面的参数传进去
	            Userid + "$" + ashare.getToken_key() + "$" + "xbdgps" + "$" + flag + "$" + currentlanguage + "$" + deviceModel + "$" + "jiguang" + "$" + ashare.getAppversion()
	            );
    	
    	//修改 保存的信息中 推送设置的信息
    	if (editor != null)//元素保存到“preferences”中
        {
    		// commit() writes synchronously, so the new flag is stored before initRec relabels the
    		// button, and the next onCreate reads it back.
    		editor.putString(ashare.getPagename() + ".push_setting_flag", flag);
        	editor.commit();
        }
    	
    	 if (flag.equals("1"))
         {
         	isRec = true;
         }else{
         	isRec = false;
         }
    	
    	initRec();
    }
    
    class LoadGetPushSettingTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			
			return HttpWebServicesPost.GetFromWsData(params[0],params[1]);	
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String errmsg = null;
			JSONObject obj = null;
			// A null result is shown as a network-error toast. The flag already saved and the
			// button label are left as they are.
			if(result == null)
			{
				ToastUtil.showErrorToast(getApplicationContext(), getApplicationContext().getString(R.string.errorstate)+" : " + getApplicationContext().getString(R.string.networderror));
			}else{
				Log.i("LoadGetPushSettingTask", result);
				// Replies without both braces are ignored without any message.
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
				
				// Whether errmsg is empty or not, nothing else is done with the reply.
				if(errmsg.length() == 0){
					return;
					}
			
		  }
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
    
    /**
     * The label names the action the next click performs: 启用推送 while off, 停止接收 while on.
     */
    private void initRec(){
    	if (!isRec){
    		btnPushSetting.setText("启用推送");
    	}else{
    		btnPushSetting.setText("停止接收");
    	}
    }
    
    @SuppressLint("NewApi")
	private String getDeviceInfo(){
    	 // Builds "label:value;" pairs from android.os.Build fields, so the result ends with ";".
    	 // If any read throws, the pairs appended so far are returned.
    	 StringBuffer sb = new StringBuffer();
    	 try{
	    	  sb.append("主板:"+Build.BOARD);
	    	  sb.append(";");
	    	  sb.append("系统启动程序版本号:"+Build.BOOTLOADER);
	    	  sb.append(";");
	    	  sb.append("系统定制商:"+Build.BRAND);
	    	  sb.append(";");
	    	  sb.append("cpu指令集:"+Build.CPU_ABI);
	    	  sb.append(";");
	    	  sb.append("cpu指令集2:"+Build.CPU_ABI2);
	    	  sb.append(";");
	    	  sb.append("设置参数:"+Build.DEVICE);
	    	  sb.append(";");
	    	  sb.append("显示屏参数:"+Build.DISPLAY);
	    	  sb.append(";");
	    	  sb.append("硬件名称:"+Build.HARDWARE);
	    	  sb.append(";");
	    	  sb.append("HOST:"+Build.HOST);
	    	  sb.append(";");
	    	  sb.append("修订版本列表:"+Build.ID);
	    	  sb.append(";");
	    	  sb.append("硬件制造商:"+Build.MANUFACTURER);
	    	  sb.append(";");
	    	  sb.append("版本:"+Build.MODEL);
	    	  sb.append(";");
	    	  sb.append("硬件序列号:"+Build.SERIAL);
	    	  sb.append(";");
	    	  sb.append("描述Build的标签:"+Build.TAGS);
	    	  sb.append(";");
	    	  sb.append("TIME:"+Build.TIME);
	    	  sb.append(";");
	    	  sb.append("builder类型:"+Build.TYPE);
	    	  sb.append(";");
	    	  sb.append("USER:"+Build.USER);
	    	  sb.append(";");
	    	  sb.append("SDK版本:"+Build.VERSION.SDK);
	    	  sb.append(";");
	    	  sb.append("系统版本:"+Build.VERSION.RELEASE);
	    	  sb.append(";");
    	 }catch(Exception e){
    	 }
    	 return sb.toString();
    }
    
}
