/*
 * Runs the home screen, which shows a two-page image pager with indicator dots, a four-item menu
 * grid and device totals fetched from a web service. onResume posts message 1 to the handler when
 * the loadmessage flag is set or enough time has passed since lastRefreshDate, and the top refresh
 * button posts the same message. The handler then starts LoadGetDevicesDataTask, which parses the
 * JSON reply into DeviceInfo objects, counts online and offline devices, carries forward the
 * selection held in deivceIDsOld and hands the list to the application object. onCreate also sends
 * push settings whenever the logged-in user id differs from the stored one, and registers a
 * receiver that only logs what it gets. The back key needs two presses within two seconds before
 * the home screen is shown.
 */
package com.mivirex.sdxbd;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivirex.sdxbd.Adapter.ItemGridMenuAdapter;
import com.mivirex.sdxbd.Unit.BitmapUtil;
import com.mivirex.sdxbd.Unit.DateUtil;
import com.mivirex.sdxbd.Unit.StringUtil;
import com.mivirex.sdxbd.Unit.ToastUtil;
import com.mivirex.sdxbd.db.DeviceInfo;
import com.mivirex.sdxbd.db.HttpWebServicesPost;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统首页
 */
public class MainViewActivity extends BaseActivity {

	/**
	 * Application object cast from getApplicationContext; it supplies user info, token, app
	 * version and the shared device list and first-load flag.
	 */
	private AppShare ashare;
	private Context ctx = null ;//应用上下文
	/**
	 * Backed by a private preferences file whose name is prefixed with ashare.getPagename(); it
	 * holds the last user id and the push-setting flag.
	 */
	private SharedPreferences sp = null ;//参与存储访问句柄
	private SharedPreferences.Editor editor = null ;//参与存储写入句柄
	
	private ViewPager viewPager;//定义ViewPager对象
	private TextView lblTotalNumber,lblOnlineNumber ;
	private Button btTopMenu,btTopMessage ;
	private GridView gridMenu ;
	/**
	 * True while a device reload is in flight, and grid clicks are ignored meanwhile;
	 * onPostExecute clears it on every path.
	 */
	private boolean isRefreshDeviceList = false ;
	/**
	 * Compared with the current time in onResume to decide whether a reload is due, and reset each
	 * time the handler starts a load.
	 */
	private Date lastRefreshDate =new Date() ;
	
	/**
	 * Reused across reloads: each reply clears it before parsing, then the filled list is passed
	 * to ashare.setmDeviceInfo.
	 */
	ArrayList<DeviceInfo> mDevicesInfo =new ArrayList<DeviceInfo>() ;
	private boolean loadmessage = false ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_view);
		ashare = (AppShare) getApplicationContext();
		ctx = this.getApplicationContext() ;//获取应用上下文
		this.sp = this.ctx.getSharedPreferences(ashare.getPagename()+".APP_REMENBER", Context.MODE_PRIVATE) ;//初始化参与存储的句柄
		this.editor = this.sp.edit() ; //应用程序存储编辑的句柄
		this.lastRefreshDate = DateUtil.getSystemTime2() ;
		// Forces the first onResume to load devices even though lastRefreshDate was just set to
		// now.
		loadmessage = true ;
		
		btTopMenu = (Button)findViewById(R.id.btTopMenu) ;
		btTopMessage = (Button)findViewById(R.id.btTopMessage) ;
		btTopMenu.setOnClickListener(_OnClickListener);
		btTopMessage.setOnClickListener(_OnClickListener);
		
		lblTotalNumber = (TextView) findViewById(R.id.lblTotalNumber) ;
		lblOnlineNumber = (TextView) findViewById(R.id.lblOnlineNumber) ;
		
		//顶部配置图片区
		views = new ArrayList<View>();
		viewPoints = (ViewGroup) findViewById(R.id.viewGroup);
		viewPager = (ViewPager) findViewById(R.id.viewMainPager);
		// The dot at the selected position gets youi0024 and every other dot gets youi00241, so
		// exactly one dot looks active.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {			
			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < imageViews.length; i++) {
					imageViews[position].setBackgroundResource(R.drawable.youi0024);
					if (position != i) {
						imageViews[i].setBackgroundResource(R.drawable.youi00241);
					}
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});	
		// Needs viewPoints and viewPager, so it must run after the findViewById calls above.
		initViewpager();
		
		//底部菜单分布情况
		gridMenu = (GridView)findViewById(R.id.gridMenu) ;
		gridMenu.setSelector( new ColorDrawable(Color.WHITE));  
		gridMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				//当依然处于加载数据的状态，则不进行任何处理操作
				if(isRefreshDeviceList){
					return ;
				}
				Intent intent;
				// Positions follow the order of the labels and icons in initGridView, and
				// positions outside 0 to 3 do nothing.
				switch(position){
					case 0:
						//启动车辆监控页面
						intent = new Intent(MainViewActivity.this, TrackingViewActivity.class);
						startActivity(intent);
						break ;
					case 1:
						intent =new Intent(MainViewActivity.this,DeviceManagerViewActivity.class) ;
						startActivity(intent);
						break ;
					case 2: 
						//启动报表中心
						intent =new Intent(MainViewActivity.this,ReportCenterActivity.class) ;
						startActivity(intent);
						break ;
					case 3:
						intent =new Intent(MainViewActivity.this,AboutViewActivity.class) ;
						startActivity(intent);
						break;
				}
			}
		});
		
		//初始化菜单及广播监听
		this.initGridView();
		// Registers the receiver that onDestroy unregisters, so it has to run once per creation.
		this.initBaiduMap();
		
		initJPush();
		lastRefreshDate =DateUtil.getSystemTime2() ;
	}

	/**
	 * A missing stored id defaults to "0", and an empty one is treated as "0" before parseInt.
	 * Example: stored "0" with current user 15 differs, so "15" is saved and settings are sent;
	 * the next launch as user 15 skips the send.
	 */
	private void initJPush() {
		String userid_last = this.sp.getString(ashare.getPagename() +".app_userid_last", "0");
		if(userid_last.length()<=0){
			userid_last ="0" ;
		}
		//如果当前用户与上次记录的用户不同，则重新设定推送信息
		if((ashare.getmUserInfo().getUserid() != Integer.parseInt(userid_last))){
			if(editor!=null){
				//存储当前的用户ID，方便下次使用
				editor.putString(ashare.getPagename() +".app_userid_last", ""+ashare.getmUserInfo().getUserid());
				editor.commit();
			}
			//设定推送设置信息
			this.settingPush();
		}
	}

	/**
	 * 描述：设定推送设置信息，推送给服务器端，并记录已执行的标识
	 */
	private void settingPush() {
		String deviceinfo = this.getDeviceInfo();
		String lg = Locale.getDefault().getLanguage(); 		
		//执行服务器端的加载数据
		LoadGetPushSettingTask loadTask = new  LoadGetPushSettingTask() ;
		// Parameters are joined with "$" in the order user id, token, fixed "xbdgps", fixed "1",
		// language code, device description, fixed "jiguang", app version, user type.
		loadTask.execute("xbd_UserInfoPushsetting" ,  ashare.getmUserInfo().getUserid()+"$"+ashare.getToken_key()+"$xbdgps$1$"+lg+"$"+deviceinfo+"$jiguang$"+ashare.getAppversion()+"$"+ashare.getmUserInfo().getUsertype());
		//标识已经执行
		if(editor!=null){
			//存储推送设置标识
			editor.putString(ashare.getPagename() +".push_setting_flag", "1");
			editor.commit();
		}
	}
	
	/**
	 * 描述：获取当前设备的基本情况
	 * @return
	 */
	@SuppressLint("NewApi")
	private String getDeviceInfo(){
		// Builds "label:value;" pairs from Build fields, so the result always ends with ";". If
		// any step throws, the pairs appended so far are still returned.
		StringBuffer sb = new StringBuffer() ;

        try {
        	sb.append("主板:" + android.os.Build.BOARD); 
        	sb.append(";"); 
        	sb.append("系统启动程序版本号:" + android.os.Build.BOOTLOADER);
        	sb.append(";"); 
        	sb.append("系统定制商:" + android.os.Build.BRAND); 
        	sb.append(";"); 
        	sb.append("cpu指令集:" + android.os.Build.CPU_ABI);
        	sb.append(";");
        	sb.append("cpu指令集2:" + android.os.Build.CPU_ABI2);
        	sb.append(";");
        	sb.append("设置参数:" + android.os.Build.DEVICE);
        	sb.append(";");
        	sb.append("显示屏参数:" + android.os.Build.DISPLAY);
        	sb.append(";");
        	sb.append("硬件名称:" + android.os.Build.HARDWARE);
        	sb.append(";");  
        	sb.append("HOST:" + android.os.Build.HOST); 
        	sb.append(";");
        	sb.append("修订版本列表:" + android.os.Build.ID);
        	sb.append(";");  
        	sb.append("硬件制造商:" + android.os.Build.MANUFACTURER);
        	sb.append(";");
        	sb.append("版本:" + android.os.Build.MODEL);
        	sb.append(";");
        	sb.append("硬件序列号:" + android.os.Build.SERIAL);
        	sb.append(";");       	
        	sb.append("描述Build的标签:" + android.os.Build.TAGS);
        	sb.append(";");  
        	sb.append("TIME:" + android.os.Build.TIME);
        	sb.append(";");
        	sb.append("builder类型:" + android.os.Build.TYPE);
        	sb.append(";");
        	sb.append("USER:" + android.os.Build.USER);
        	sb.append(";");
        	//SDK版本
        	sb.append("SDK版本:" + android.os.Build.VERSION.SDK);
        	sb.append(";");
        	//系统版本
        	sb.append("系统版本:" + android.os.Build.VERSION.RELEASE);
        	sb.append(";");
		}
		catch(Exception e){
			
		}

		return sb.toString() ;
	}
	
	/**
	 * 描述：注册 SDK 及消息的广播监听者
	 */
	private void initBaiduMap() {
		// 注册 SDK 广播监听者
        IntentFilter iFilter = new IntentFilter();
        // The filter covers the two SDK error actions plus this class's message action, and each
        // one is handled in SDKReceiver.onReceive.
        iFilter.setPriority(1000 );  
        iFilter.addAction("permission check error");
        iFilter.addAction("network error");
        iFilter.addAction(MESSAGE_RECEIVED_ACTION);     
        mReceiver = new SDKReceiver();
        registerReceiver(mReceiver, iFilter);
	}

	
	/**
	 * 描述：初始化首页底部菜单按钮
	 */
	private void initGridView(){
		// Parallel arrays: index i gives both the label and the icon of grid position i, which the
		// click handler maps to an activity.
		String[] imgText={"车辆监控","车辆管理","数据中心","联系我们"};
		Integer[] imgPath={
				R.drawable.monitoring,
				R.drawable.car,
				R.drawable.callset,
				R.drawable.after_sales};
		gridMenu.setAdapter(new ItemGridMenuAdapter(this, imgText, imgPath));
	}
	
	/**
	 * 描述：加载消息数据的时候使用
	 */
	private void initMessageData(){
		//刷新按钮变更图标
		btTopMessage.setBackgroundResource(R.drawable.refresh);
	}
	
	/**
	 * 描述：加载设备数据的时候使用
	 */
	private void initDeviceData(){
		// Counts are reset before the request, and every early return in onPostExecute leaves them
		// at "0".
		lblTotalNumber.setText("0" );
		lblOnlineNumber.setText("0" );
		//执行服务器端的加载数据
		LoadGetDevicesDataTask loadTask = new  LoadGetDevicesDataTask() ;
		// User type picks the web method: "3" uses xbd_DeviceInfoGetData, "4" uses
		// xbd_DeviceInfoGetDataID, and anything else uses xbd_DeviceInfoGetDataAdmin. Each gets
		// "userid$usertype" as its argument.
		if(ashare.getmUserInfo().getUsertype().equals("3")){
			loadTask.execute("xbd_DeviceInfoGetData" ,  ashare.getmUserInfo().getUserid()+"$"+ashare.getmUserInfo().getUsertype());
		}else if(ashare.getmUserInfo().getUsertype().equals("4")){
			loadTask.execute("xbd_DeviceInfoGetDataID" ,  ashare.getmUserInfo().getUserid()+"$"+ashare.getmUserInfo().getUsertype());
		}else{
			loadTask.execute("xbd_DeviceInfoGetDataAdmin" ,  ashare.getmUserInfo().getUserid()+"$"+ashare.getmUserInfo().getUsertype());
		}
		
	}
	
	/**
	 * 系统生命周期控制器的相关事务处理-恢复
	 */
	protected void onResume() {
		super.onResume();
		isForeground = true ;
		
		//部分手机启动的时候，可以通过此方式启动程序
		if(this.ashare.isExistSystem()){
			//启动程序进入登录页面
			startActivity(new Intent(MainViewActivity.this, LoginViewActivity.class));
			finish();
			return ;
		}else{

			//如果获取用户信息为空，则直接退出程序
			if(ashare.getmUserInfo().getUsername() !=null && !ashare.getmUserInfo().getUsername().equals("")){
				Date nowDate =DateUtil.getSystemTime2() ;
				//执行服务器端的加载数据
				long diftime =DateUtil.getDiffTime(lastRefreshDate, nowDate) ;
				// A reload is posted when loadmessage is still set from onCreate or when
				// DateUtil.getDiffTime reports at least 1440 between the last refresh and now.
				if(loadmessage || (diftime  >=1440)){
					isRefreshDeviceList = false ;
					// The load runs through the main-thread handler, which also clears loadmessage
					// and stamps lastRefreshDate.
					handler.sendEmptyMessage(1) ;
					loadmessage =false ;
				}
			}else{
				//直接退出程序
				System.exit(0) ;
			}
		}
	}
	
	/**
	 * Activity退出时候的一些后续数据处理
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isForeground=false ;
		// Cancelling the timer drops any pending back-key reset, and a cancelled Timer cannot
		// schedule again.
		unregisterReceiver(mReceiver);
		timer.cancel();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		isForeground = true ;
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		isForeground = true ;
	}
	 
	@Override
	protected void onPause() {
		super.onPause();
		// isForeground is true from onRestart, onResume and onPostResume, and false from onPause
		// and onDestroy.
		isForeground = false ;
	}
	
	//定义ImageView数组对象
	private ImageView[] imageViews ;
	//定义ViewGroup
	private ViewGroup viewPoints;
	//定义视图列表
	private ArrayList<View> views;
	//初始化顶部图片区及指示点
	@SuppressLint("InflateParams")
	private void initViewpager() {
		// Builds one dot and one page for each of the iTopLogo slots. Even pages get applauch1 and
		// odd pages applauch0, so with two slots page 0 shows applauch1 and page 1 shows
		// applauch0.
		views = new ArrayList<View>();
		// Clearing old dots keeps repeated calls from stacking extra indicators.
		viewPoints.removeAllViews();
		imageViews = new ImageView[iTopLogo];
		for (int i = 0; i < iTopLogo; i++) {
			ImageView imageView = new ImageView(this);
			// Each dot is 20 by 20 pixels, and only the first dot starts with the active image.
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(20, 20);
			imageView.setLayoutParams(params);
			imageView.setPadding(20, 0, 20, 0);
			imageViews[i] = imageView;
			imageViews[i].setBackgroundResource((i == 0)? R.drawable.youi0024: R.drawable.youi00241);
			viewPoints.addView(imageViews[i]);
			LayoutInflater li = LayoutInflater.from(this); 
			View tabView = li.inflate(R.layout.layout_device_top, null); 
			//加载主要配图
			ImageView imgTopLogo =(ImageView) tabView.findViewById(R.id.btnOnClickOperate) ;
			Drawable bm =  BitmapUtil.getBGBitmap(this, 
					i%2==0 ?R.drawable.applauch1:R.drawable.applauch0);
			imgTopLogo.setBackgroundDrawable(bm);
			tabView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
				}
			});
			views.add(tabView);
		}
		
		// The adapter receives the page views list built above, in page order.
		MYPagerAdapter adapter = new MYPagerAdapter();
		adapter.setViews(views,this);
		viewPager.setAdapter(adapter);
	}
	
	//显示大图
		public void show_click(View view){
			Intent intent=new Intent(this,ImageShower.class);
			// Matches the page images: page 1 shows applauch0 and any other page shows applauch1.
			if(viewPager.getCurrentItem()==1){
				intent.putExtra("appimg", R.drawable.applauch0);
			}
			else{
				intent.putExtra("appimg", R.drawable.applauch1);
			}
			this.startActivity(intent);
		};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press sets isQuit, shows a toast and schedules a reset after 2000 ms. A
		// second press before the reset opens the launcher without finishing this activity and
		// returns true. Other keys and the first press return false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//退出操作
			if(isQuit){
				//回到桌面
				Intent home = new Intent(Intent.ACTION_MAIN);  
				home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
				home.addCategory(Intent.CATEGORY_HOME);   
				startActivity(home); 
				return true;
			}else{
				isQuit = true;
				//退出确认提示信息
				Toast.makeText(getBaseContext(), "再次点击确定退出软件", Toast.LENGTH_SHORT).show();
				TimerTask task = new TimerTask() {

					@Override
					public void run() {
						isQuit = false;
					}
				};
				//两秒内再次点击才退出
				timer.schedule(task, 2000);
			}
		}
		return false;
	}	
		
	/**
	 * Static, so it is shared by all instances, and the reset runs on the Timer thread, not the
	 * main thread.
	 */
	private static Boolean isQuit = false;
	/**
	 * One timer per activity, cancelled in onDestroy.
	 */
	private Timer timer = new Timer();
	
	/**
	 * 描述：对顶部按钮的处理操作
	 */
	View.OnClickListener _OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent;
			//处理不同的操作内容
			switch(v.getId()){
				case R.id.btTopMenu:
					//启动相关的菜单操作
					intent =new Intent(MainViewActivity.this,UserInfoViewActivity.class) ;
					startActivity(intent);
					break ;
				case R.id.btTopMessage:
					//单车信息加载
					isRefreshDeviceList = false ;
					handler.sendEmptyMessage(1) ;
					break ;
			}
		}
	} ;
	
	//消息处理
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					loadmessage =false ;
					// 执行的过程
					initDeviceData();
					//记录同步的时间
					lastRefreshDate =DateUtil.getSystemTime2() ;
					break;
				case 2:
					// 执行的过程
					initMessageData();
					break;
			}
		}
	};
	
	/**
	 * 加载所有设备数据
	 */
	class LoadGetDevicesDataTask extends AsyncTask<String, Integer, String>{
		/**
		 * Reset before each parse and summed for the labels, so the total shown is the number of
		 * parsed rows, not the server's total field.
		 */
		private int ioffline, ionline;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {
			// Grid clicks are ignored while this flag is set. It is set on the worker thread and
			// cleared when onPostExecute handles the reply, whatever the reply is.
			isRefreshDeviceList = true ;
			return HttpWebServicesPost.GetFromWsData(params[0],params[1]); 
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Cleared first so every early return below also re-enables the grid.
			isRefreshDeviceList = false ;
			if(result==null){
				ToastUtil.showErrorToast(getApplicationContext(), getApplicationContext().getString(R.string.errorstate)+" : "+getApplicationContext().getString(R.string.networderror));
				return ;
			}
			Log.i("LoadDevicesDataTask",result) ;
			// A reply without the "DeviceInfoViewGet" text or without braces is dropped silently,
			// leaving the labels at "0".
			if(!result.contains("DeviceInfoViewGet")){
				return ;
			}
			if(!result.contains("{") || !result.contains("}")){
				return ;
			}
			
			// If the JSON fails to parse or has no errmsg key, the exception message becomes
			// errmsg, so that reply is treated as an error.
			String errmsg =null ;
			JSONObject json =null ;
			try {
				json = new JSONObject(result) ;
				errmsg =json.getString("errmsg") ;
			} catch (JSONException e) {
				e.printStackTrace();
				errmsg =e.getMessage() ;
			}
			DeviceInfo single ;
			//清空数据
			mDevicesInfo.clear();
			
			//存放本次选中的设备号
			ArrayList<String> deivceIDsNew =new ArrayList<String>() ;
			
			//提示消息
			if(errmsg.length()!=0){
				return ;
			}
			
			int total =0 ;
			try {
				total = json.getInt("total") ;
				// The alarm value is only read and discarded. If it is missing, the exception is
				// caught and the total already read is kept.
				json.getString("alarm") ;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A missing or zero total stops here with the counts at "0" and the previous selection
			// kept.
			if(total<=0){
				return ;
			}
			
			try {
				ionline = 0 ; 
				ioffline = 0 ;
				//解析设备列表
				JSONArray jsonArray = json.getJSONArray("rows") ;
				for(int i =0 ;i<jsonArray.length();i++){
					JSONObject jo = jsonArray.getJSONObject(i) ;
					single = new DeviceInfo() ;
					
					String deviceid =jo.getString("deviceid").trim() ;
					String licenseplate =jo.getString("licenseplate").trim() ;
					String deviceno =jo.getString("deviceno").trim() ;
					String snno =jo.getString("snno").trim() ;
					String simcard=jo.getString("simcard").trim() ;
					String devicetype=jo.getString("devicetype").trim() ;
					String service_status=jo.getString("service_status").trim() ;
					String subordinate_type=jo.getString("subordinate_type").trim() ;
					String groupid =jo.getString("groupid").trim() ;
					String groupname =jo.getString("groupname").trim() ;
					String is_online =jo.getString("is_online").trim() ;
					String expired =jo.getString("expired").trim() ;
					String brand =jo.getString("brand").trim() ;
					//车身颜色
					String body_color =jo.getString("body_color").trim() ;

					single.setDeviceid(Integer.parseInt(deviceid));
					single.setLicenseplate(licenseplate);
					single.setDeviceno(deviceno);
					single.setSnno(snno);
					single.setSimcard(simcard);
					single.setDevicetype(devicetype);
					single.setService_status(service_status);
					single.setSubordinate_type(subordinate_type);
					single.setGroupid(groupid);
					single.setGroupname(groupname);
					// Only the exact string "1" counts as online, and every other value counts as
					// offline.
					single.setOnline(is_online.equals("1") ?true :false);
					single.setExpired("" +expired);
					single.setBrand(brand);
					single.setBody_color(body_color);
					
					// On the first load every non-expired device is selected. Later, only ids
					// already in deivceIDsOld that are still not expired are selected. Example:
					// old ids "7" and "9", with rows 7 valid, 9 expired and 12 valid, selects only
					// 7, and the new list is "7".
					if(ashare.isFirstLoadDevices() && !single.isExpired()){//第一次加载程序
						single.setbSelect(true);
						deivceIDsNew.add(deviceid) ;
					}else{//仅保留之前已选中且未过期的设备
						single.setbSelect(false);
						for(int j=0 ;j<deivceIDsOld.size() ; j++){
							if(deivceIDsOld.get(j).equals(deviceid)){
								if(!single.isExpired()){
									single.setbSelect(true);
									deivceIDsNew.add(deviceid) ;
								}
								
								// The first matching old id decides, so further entries are not
								// scanned.
								break ;
							}
						}
					}
					//添加到当前的相关信息上
					mDevicesInfo.add(single) ;
					
					if(single.isOnline()){
						ionline++ ;
					}else{
						ioffline++ ;
					}
				}
				
				//显示最新的数据
				lblTotalNumber.setText( "" +(ionline+ioffline));
				lblOnlineNumber.setText( "" +ionline);
				
				// The first-load flag is cleared only after a full successful parse.
				if(ashare.isFirstLoadDevices()){
					//设置成为已经加载
					ashare.setFirstLoadDevices(false);
				}
				//将设备ID信息进行相关的存储
				deivceIDsOld =deivceIDsNew ;
				
				//将最新加载的数据信息，更改成为系统缓存数据
				ashare.setmDeviceInfo(mDevicesInfo);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}finally{
				//释放加载状态
				isRefreshDeviceList = false ;
			}
		}
	}
	
	//提交推送设置信息
	class LoadGetPushSettingTask extends AsyncTask<String, Integer, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {
			// The push reply is checked for null, braces and errmsg, but a successful reply
			// triggers no further action.
			return HttpWebServicesPost.GetFromWsData(params[0],params[1]);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result==null){
				// A null reply, meaning no data came back from the web service, is the only case
				// that shows a toast.
				ToastUtil.showErrorToast(getApplicationContext(), getApplicationContext().getString(R.string.errorstate)+" : "+getApplicationContext().getString(R.string.networderror));
				return ;
			}
			Log.i("LoadGetPushSettingTask",result) ;
			if(!result.contains("{") || !result.contains("}")){
				return ;
			}
			
			String errmsg =null ;
			JSONObject json =null ;
			try {
				json = new JSONObject(result) ;
				errmsg =json.getString("errmsg") ;
			} catch (JSONException e) {
				e.printStackTrace();
				errmsg =e.getMessage() ;
			}
			
			//提示消息
			if(errmsg.length()!=0){
				//不进行任何操作
				return ;
			}
		}
	}
	
	/**
	 * 描述：SDK 及消息广播的接收者，记录收到的广播内容
	 */
	public class SDKReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            Log.d("SDKReceiver", "action: " + s);
            // The two SDK actions are only logged.
            if (s.equals("permission check error")) {
                Log.i("SDKReceiver","key Error!a please check the key setting from  AndroidManifest.xml");
            } else if (s.equals("network error")) {
                Log.i("SDKReceiver", "Network error");
            } else if (MESSAGE_RECEIVED_ACTION.equals(s)) {
    			// The message text and, when it is not empty, the extras are combined into a
    			// single log line, and nothing else is done with them.
    			String messge = intent.getStringExtra(KEY_MESSAGE);
    			String extras = intent.getStringExtra(KEY_EXTRAS);
    			StringBuilder showMsg = new StringBuilder();
    			showMsg.append(KEY_MESSAGE + " : " + messge + "\n");
    			if (!StringUtil.isEmpty(extras)) {
    				showMsg.append(KEY_EXTRAS + " : " + extras + "\n");
    			}				
    			Log.i("SDKReceiver",showMsg.toString()) ;
    		}
        }
	}
	
    /**
     * Static and public, so other classes can read whether this screen is currently visible.
     */
    public static boolean isForeground = false;

	/**
	 * Also added to the receiver filter in initBaiduMap, so broadcasts with this action reach
	 * SDKReceiver.
	 */
	public static final String MESSAGE_RECEIVED_ACTION = "com.mivirex.sdxbd.MESSAGE_RECEIVED_ACTION";

	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";
	
    //SDK 广播监听者
	private SDKReceiver mReceiver;
	
	//顶部配置的总数目
	int iTopLogo =2 ;
	
	/**
	 * Starts empty for each activity instance, so if ashare's first-load flag is already false,
	 * the first reply selects nothing.
	 */
	ArrayList<String> deivceIDsOld =new ArrayList<String>() ;
}
