/*
 * Shows an about screen with a back button, three buttons that place phone calls, a label with the
 * installed version name, and a button tied to an update check. On creation, and again on each tap
 * of the check button, a worker thread runs checkVersion. It reads a version string from the
 * server, writes the label and button text through runOnUiThread, and returns whether the versions
 * differ. The worker posts that result to handler as arg1: what 1 shows or hides the check button,
 * and what 2 opens the download address in a viewer.
 */
package com.mivirex.sdxbd;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.mivirex.sdxbd.Unit.ToastUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class AboutView2Activity extends BaseActivity {

	private Button btnTopReturn;
	private Button btnCallHotline;
	private Button btnCallHotline2;
	private Button btnSaleCall;
	private Button btnCheckVersion;

	private TextView lblCurrentVersion;

	@Override
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_view2);
		// Installs a thread policy that permits everything, so StrictMode flags no disk or network
		// work on the main thread; on Gingerbread and below the policy is left as is.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		btnTopReturn = (Button) findViewById(R.id.btTopReturn);
		btnTopReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 关闭当前页面
				finish();
			}
		});

		btnCallHotline = (Button) findViewById(R.id.btnCallHotline);
		btnCallHotline.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 拨打电话
				Uri uri = Uri.parse("tel:01000000001");
				Intent it = new Intent(Intent.ACTION_CALL, uri);
				// ACTION_CALL dials without asking the user and needs CALL_PHONE; without that
				// grant the click only shows a toast and returns, and never requests the
				// permission.
				if (ActivityCompat.checkSelfPermission(AboutView2Activity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
					ToastUtil.showToast(AboutView2Activity.this, "打电话权限被禁用");
					return;
				}
				startActivity(it);
			}
		});

		btnCallHotline2 = (Button) findViewById(R.id.btnCallHotline2);
		btnCallHotline2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 拨打电话
				Uri uri = Uri.parse("tel:01000000002");
				Intent it = new Intent(Intent.ACTION_CALL, uri);
				// Same permission gate as the first hotline button; only the dialled number
				// differs.
				if (ActivityCompat.checkSelfPermission(AboutView2Activity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
					ToastUtil.showToast(AboutView2Activity.this, "打电话权限被禁用");
					return;
				}
				startActivity(it);
			}
		});

		btnSaleCall = (Button) findViewById(R.id.btnSaleCall);
		btnSaleCall.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 拨打电话
				Uri uri = Uri.parse("tel:13000000000");
				Intent it = new Intent(Intent.ACTION_CALL, uri);
				if (ActivityCompat.checkSelfPermission(AboutView2Activity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
					ToastUtil.showToast(AboutView2Activity.this, "打电话权限被禁用");
					return;
				}
				startActivity(it);
			}
		});

		btnCheckVersion = (Button) findViewById(R.id.btnCheckVersion);
		// The network read runs off the main thread; message what 2 makes handler open the
		// download address only when arg1 is 1.
		btnCheckVersion.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 检查是否有新版本
				// 如果有新版本则打开下载地址
				new Thread(() -> handler.obtainMessage(2, checkVersion() ? 1 : 0, 0).sendToTarget()).start();
			}
		});

		// The label is looked up before the startup thread starts, because checkVersion writes to
		// it through runOnUiThread and would otherwise find it null.
		lblCurrentVersion = (TextView) findViewById(R.id.lblCurrentVersion);

		// 检查服务器版本号，决定是否显示新版本按钮
		new Thread(() -> handler.obtainMessage(1, checkVersion() ? 1 : 0, 0).sendToTarget()).start();

	}

	/**
	 * 获取当前版本号
	 */
	public String getVersion() {
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			// Concatenation turns a null versionName into the text "null"; any failed lookup
			// returns an empty string instead.
			return "" + info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 检查是否有新版本
	 */
	private boolean checkVersion() {

		HttpURLConnection conn = null;
		try {
			// The base address comes from the sdxbd.server system property, falling back to the
			// fixed default when it is unset.
			URL url = new URL(System.getProperty("sdxbd.server", "http://203.0.113.10") + "/download/version.txt");
			conn = (HttpURLConnection) url.openConnection();
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuffer strBuffer = new StringBuffer();
			String line = null;
			// Lines are joined with no separator, so a body of "1.3\n" becomes "1.3", and a body
			// of several lines is glued into one string.
			while ((line = bufferedReader.readLine()) != null) {
					strBuffer.append(line);
			}
			bufferedReader.close();
			// Runs only after a successful read; an IOException earlier leaves the label
			// unchanged.
			runOnUiThread(() -> lblCurrentVersion.setText("当前版本为：" + getVersion()));
			// Returns false only when the server text is non-empty and equal to the local name.
			// For example, local "1.2" with server "1.2" gives false, while server "1.3" gives
			// true and relabels the button "新版本 1.3". An empty reply always counts as new.
			if (getVersion().equals(strBuffer.toString()) && strBuffer.toString().length() > 0) {
				return false;
			} else {
				runOnUiThread(() -> btnCheckVersion.setText("新版本 " + strBuffer.toString()));
				System.out.println(strBuffer.toString());
				return true;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Reached only after a caught exception, so a failed request reports no new version and
		// hides the button at startup.
		return false;
	}

	/**
	 * 后台线程检查版本后发来，arg1 为结果（1：有新版本）。
	 * 1：显示或隐藏新版本按钮；2：有新版本时打开下载地址
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// The handler is built with the activity on the main thread, so this runs there and may
		// touch views; field initialisation precedes onCreate, so it exists before either worker
		// posts.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (msg.arg1 == 0) {
					btnCheckVersion.setVisibility(View.GONE);
				} else {
					btnCheckVersion.setVisibility(View.VISIBLE);
				}
				break;
			case 2: {
				// A tap that finds no new version, or whose request failed, does nothing.
				if (msg.arg1 == 0) {
					return;
				}
				// Uses the same base address as checkVersion, so the version file and the package
				// come from one server.
				Uri uri = Uri.parse(System.getProperty("sdxbd.server", "http://203.0.113.10") + "/download/SDXBD.apk");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
				break;
			}
			default:
				break;
			}
		}
	};

}
