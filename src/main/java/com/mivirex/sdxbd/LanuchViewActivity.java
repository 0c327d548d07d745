/*
 * Runs the launch screen: it builds or reloads a push token, registers it with JPush as tags,
 * resumes push, and after a fixed delay hands over to the login screen. The token is kept both in
 * a private SharedPreferences file and on the AppShare application object, so later launches reuse
 * it. Tag registration goes through mHandler to JPushInterface, and its result comes back to
 * mTagsCallback. On code 6002 the callback can post the same tags to mHandler again, which makes a
 * one-minute retry loop for as long as the network is connected.
 */
package com.mivirex.sdxbd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.mivirex.sdxbd.Unit.BitmapUtil;
import com.mivirex.sdxbd.Unit.StringUtil;

import java.util.LinkedHashSet;
import java.util.Set;

@SuppressLint("HandlerLeak")
public class LanuchViewActivity extends BaseActivity{
	protected static final String TAG = "LanuchViewActivity";
	/**
	 * Milliseconds startTimer waits before opening LoginViewActivity.
	 */
	private static final int SPLASH_DELAY = 2500;
	
    /**
     * Message codes read by mHandler; only MSG_SET_TAGS triggers any work, and MSG_SET_ALIAS falls
     * through to a plain break.
     */
    private static final int MSG_SET_ALIAS = 1001;
    private static final int MSG_SET_TAGS = 1002;
    
    private Context ctx = null;
    private AppShare ashare = null;
    private SharedPreferences sp = null;
	private SharedPreferences.Editor editor = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lanuch_view);
		getWindow().setBackgroundDrawable(BitmapUtil.getBGBitmap(this, R.drawable.loginbg));
		
		ashare = (AppShare) getApplicationContext();
		ctx = getApplicationContext();
		// The file name is prefixed with getPagename(); LoginViewActivity opens the same name, so
		// both screens share one store.
		sp = ctx.getSharedPreferences(ashare.getPagename()+".APP_REMENBER",Context.MODE_PRIVATE);
		editor = sp.edit();
		
		initJPush();
		startTimer();
	}
	
	/**
	 * Reuses the stored token if there is one; otherwise takes the first non-empty of device id,
	 * Wi-Fi MAC and IMEI, prefixes the app version, and persists it, so the token stays stable
	 * across launches.
	 */
	private void initJPush(){
		String tagmac = "";
		if(sp != null){
			tagmac = sp.getString(ashare.getPagename()+".push_setting_token", "");
		}
		if(tagmac.length() <= 0){
			tagmac = StringUtil.getDeviceId(getApplicationContext());
			if(StringUtil.isEmptys(tagmac)){
				tagmac = StringUtil.getWifiMac(getApplicationContext());
				if(StringUtil.isEmptys(tagmac)){
					tagmac = StringUtil.getImei(getApplicationContext());
				}
			}
			// For example, version "2.1" and id "abc" give the token "2.1abc".
			tagmac = ashare.getAppversion()+tagmac;
			if(editor != null){
				editor.putString(ashare.getPagename()+".push_setting_token", tagmac);
				editor.commit();
			}
		}
		ashare.setToken_key(tagmac);
		Log.i(ashare.getPagename()+".push_setting_token", tagmac);
		ashare.initJPush();
		if(tagmac.length() > 0){
			// The token is split on commas into tags; the LinkedHashSet drops duplicates but keeps
			// their order, so "a,b,a" becomes [a, b].
			String[] sArray = tagmac.split(",");  
			Set<String> tags = new LinkedHashSet<String>();
	        for(String tag : sArray){
	            // One invalid tag ends the whole method, so no tags are queued and resumePush
	            // below is not reached.
	            if(!StringUtil.isValidTagAndAlias(tag)){
	            	return;
	            }
	            tags.add(tag);
	        }
	        //调用JPush API设置Tag  
	        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_TAGS, tags));
	        try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		JPushInterface.resumePush(this);
	}
	
	
    /**
     * Created on the main thread, so JPush calls run there; each MSG_SET_TAGS carries its tag set
     * in msg.obj and sends it with a null alias.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SET_ALIAS:
                    break;
                    
                case MSG_SET_TAGS:
                    Log.d(TAG, "Set tags in handler.");
                    JPushInterface.setAliasAndTags(getApplicationContext(), null, (Set<String>) msg.obj, mTagsCallback);
                    break;
                    
                default:
                	Log.i(TAG, "Unhandled msg - " + msg.what);
            }
        }
    };
    
    /**
     * Code 0 is logged as success. 6002 re-posts the same tags after 60 000 ms, but only while
     * StringUtil.isConnected holds. Any other code is just logged.
     */
    private final TagAliasCallback mTagsCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
        	switch (code) {
	        	case 0:
	        		Log.i(TAG, "Set tag and alias success");
	        		break;
	        	case 6002:
	        		Log.i(TAG, "Failed to set alias and tags due to timeout. Try again after 60s.");
	        		if (StringUtil.isConnected(getApplicationContext())) {
	        			mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_TAGS, tags), 1000 * 60);
	        		} else {
	        			Log.i(TAG, "No network");
	        		}
	        		break;
	        	default:
	        		Log.e(TAG, "Failed with errorCode = " + code);
	        		break;
        	}
        }
    };

	@Override
	protected void onResume() {
		super.onResume();
		// Forwards the activity lifecycle to JPush; onPause below does the same.
		JPushInterface.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}
	
	/*
	 * 设置Welcome页面延时跳转
	 * */
	private void startTimer(){
		// After SPLASH_DELAY it opens the login screen and finishes, so Back does not return to
		// the launch screen.
		new Handler().postDelayed(new Runnable() {  
			@Override
			public void run() {  
				Intent intent = new Intent(LanuchViewActivity.this, LoginViewActivity.class);
				startActivity(intent);  
				finish();  
			}  
		}, SPLASH_DELAY);
	}
	
}
