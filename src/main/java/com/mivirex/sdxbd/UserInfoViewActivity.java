/*
 * Account screen with two entries: account or plate info, and an about page. Tapping an entry
 * opens a screen chosen by position and by the user type stored on the shared AppShare object. The
 * exit button starts an AsyncTask that posts the user's push settings and device details to a web
 * service. It then resets two preference keys, raises the application's exit flag and closes the
 * screen. The request's reply is only logged, or reported with a toast when nothing comes back.
 */
package com.mivirex.sdxbd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.mivirex.sdxbd.Adapter.ItemUserInfoAdapter;
import com.mivirex.sdxbd.Unit.ToastUtil;
import com.mivirex.sdxbd.db.HttpWebServicesPost;
import com.mivirex.sdxbd.db.SettingInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoViewActivity extends BaseActivity
{
	/**
	 * Application object cast to AppShare. It supplies the user info, token, package-based name
	 * prefix and app version used throughout this screen.
	 */
	private AppShare ashare;
	private ListView ltvInfoSetting = null;
	private View btnTopReturn = null;
	private Context ctx = null;
	private SharedPreferences sp = null;
	private SharedPreferences.Editor editor = null;
	private Button btnExitSystem = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info_view);
		ashare = (AppShare) this.getApplicationContext();
		ctx = getApplicationContext();
		// The preference file name is built from getPagename plus ".APP_REMENBER". The keys
		// written in settingPush use the same prefix.
		sp = ctx.getSharedPreferences(
				ashare.getPagename() + ".APP_REMENBER",
				Context.MODE_PRIVATE);
		editor = sp.edit();
		btnTopReturn = (Button) findViewById(R.id.btTopReturn);
		btnTopReturn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				UserInfoViewActivity.this.finish();
			}
		});

		btnExitSystem = (Button) findViewById(R.id.btnExitSystem);
		btnExitSystem.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// settingPush runs first, so the request and the preference reset read the current
				// user before the exit flag is set and the screen closes.
				settingPush();
				ashare.setExistSystem(true);
				UserInfoViewActivity.this.finish();
			}
		});

		ltvInfoSetting = (ListView) findViewById(R.id.lvSetting);
		ltvInfoSetting.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(
					AdapterView<?> parent,
					View view,
					int position,
					long id)
			{
				// The positions match the order of the items that initSettingView adds: 0 is
				// account info and 1 is about.
				switch (position)
				{
				case 0:
					// User type "3" opens the user edit screen and "4" does nothing. Every other
					// type opens the manager edit screen. getUsertype must be non-null.
					if (ashare.getmUserInfo().getUsertype().equals("3"))
					{

						Intent intent = new Intent(
								UserInfoViewActivity.this,
								UserInfoUpdateViewActivity.class);
						startActivity(intent);
					} else if (ashare.getmUserInfo().getUsertype().equals("4"))
					{

					} else
					{
						Intent intent = new Intent(
								UserInfoViewActivity.this,
								ManagerInfoUpdateViewActivity.class);
						startActivity(intent);
					}

					break;
				case 1:
					Intent intent = new Intent(
							UserInfoViewActivity.this,
							AboutView2Activity.class);
					startActivity(intent);

					break;
				default:
					break;
				}

			}

		});

		initSettingView();

	}

	// 获取设备系统信息
	@SuppressLint("NewApi")
	private String getDeviceInfo()
	{
		// Collects "label:value;" pairs from the Build fields. Any exception is swallowed, so a
		// partly filled string may be returned.
		StringBuffer sbf = new StringBuffer();
		try
		{
			sbf.append("主板:" + Build.BOARD);
			sbf.append(";");
			sbf.append("系统启动程序版本号:" + Build.BOOTLOADER);
			sbf.append(";");
			sbf.append("系统定制商:" + Build.BRAND);
			sbf.append(";");
			sbf.append("cpu指令集:" + Build.CPU_ABI);
			sbf.append(";");
			sbf.append("cpu指令集2:" + Build.CPU_ABI2);
			sbf.append(";");
			sbf.append("设置参数:" + Build.DEVICE);
			sbf.append(";");
			sbf.append("显示屏参数:" + Build.DISPLAY);
			sbf.append(";");
			sbf.append("硬件名称:" + Build.HARDWARE);
			sbf.append(";");
			sbf.append("HOST:" + Build.HOST);
			sbf.append(";");
			sbf.append("修订版本列表:" + Build.ID);
			sbf.append(";");
			sbf.append("硬件制造商:" + Build.MANUFACTURER);
			sbf.append(";");
			sbf.append("版本:" + Build.MODEL);
			sbf.append(";");
			sbf.append("硬件序列号:" + Build.SERIAL);
			sbf.append(";");
			sbf.append("描述Build的标签:" + Build.TAGS);
			sbf.append(";");
			sbf.append("TIME:" + Build.TIME);
			sbf.append(";");
			sbf.append("builder类型:" + Build.TYPE);
			sbf.append(";");
			sbf.append("USER:" + Build.USER);
			sbf.append(";");
			sbf.append("SDK版本:" + Build.VERSION.SDK);
			sbf.append(";");
			sbf.append("系统版本:" + Build.VERSION.RELEASE);
			sbf.append(";");
		} catch (Exception ex)
		{

		}
		return sbf.toString();
	}

	private void settingPush()
	{
		String app_userinfo = getDeviceInfo();
		String language = Locale.getDefault().getLanguage();
		// The parameter string joins these fields with "$": user id, token, "xbdgps", "0",
		// language code, device info, "jiguang" and app version. Device info uses ";" between its
		// own pairs.
		new LoadGetPushSettingTask()
				.execute("xbd_UserInfoPushsetting",
						ashare.getmUserInfo().getUserid() + "$" +
								ashare.getToken_key() +
								"$xbdgps$0$" + language + "$" + app_userinfo + "$jiguang$"
								+ ashare.getAppversion());
		// The task runs asynchronously, so both keys are reset to "0" and committed right away,
		// whatever the request later returns.
		if (editor != null)
		{
			editor.putString(
					ashare.getPagename() + ".push_setting_flag",
					"0");
			editor.putString(
					ashare.getPagename() + ".app_userid_last",
					"0");
			editor.commit();
		}

	}

	private void initSettingView()
	{
		List<SettingInfo> list = new ArrayList<SettingInfo>();
		SettingInfo item1 = new SettingInfo();
		// User type "4" labels the first row as a plate number, and all others as account info.
		// Both labels append the nickname.
		if (ashare.getmUserInfo().getUsertype().equals("4"))
		{
			item1.setTitle(
					"车牌号码      " + ashare.getmUserInfo().getNickname());
		} else
		{
			item1.setTitle("账号信息      " + ashare.getmUserInfo().getNickname());
		}
		SettingInfo item2 = new SettingInfo();
		item2.setTitle("关于我们");
		list.add(item1);
		list.add(item2);
		ItemUserInfoAdapter adapter = new ItemUserInfoAdapter(this, list);
		ltvInfoSetting.setAdapter(adapter);
	}

	/**
	 * Takes the web-service method name in params[0] and the "$"-joined parameters in params[1].
	 * The request runs off the UI thread, and its result is handled on the UI thread.
	 */
	class LoadGetPushSettingTask extends AsyncTask<String, Integer, String>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params)
		{
			return HttpWebServicesPost.GetFromWsData(params[0],
					params[1]);
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);

			// A null reply is treated as a network error, and a toast is shown built from two
			// string resources.
			if (result == null)
			{
				ToastUtil.showErrorToast(getApplicationContext(),
						getApplicationContext()
								.getString(
										R.string.errorstate)
								+
								" : "
								+ getApplicationContext()
										.getString(
												R.string.networderror));
			} else
			{
				Log.i("LoadGetPushSettingTask", result);
				String errmsg = null;
				// Only text containing both braces is parsed as JSON. A parse failure leaves
				// errmsg null.
				if (result.contains("{") && result.contains("}"))
				{
					try
					{
						JSONObject json = new JSONObject(result);
						errmsg = json.getString("errmsg");
					} catch (JSONException e)
					{
						e.printStackTrace();
					}

					if (errmsg != null && errmsg.length() == 0)
					{

					} else
					{

					}
				} else
				{

				}
			}

		}
	}
}
