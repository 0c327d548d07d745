/*
 * Shows the signed-in user's devices from the shared application object as a list, with tappable
 * total, online and offline counters and a keyword box that filter it. Every screen update goes
 * through one Handler: message 1 rebuilds the filtered list and rebinds the adapter, message 2
 * recounts online and offline devices, and message 3 only repaints the current adapter. Two
 * AsyncTasks call the web service off the main thread and parse the JSON on it. One reloads the
 * whole device list when the screen is shown again. The other, started by the refresh button,
 * fetches the latest tracking point for each known device ID and writes it into the shared
 * DeviceInfo objects. Both tasks then post messages 1 and 2.
 */
package com.mivirex.sdxbd;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mivirex.sdxbd.Adapter.ItemDeviceInfoAdapter;
import com.mivirex.sdxbd.Unit.ToastUtil;
import com.mivirex.sdxbd.db.DeviceInfo;
import com.mivirex.sdxbd.db.HttpWebServicesPost;
import com.mivirex.sdxbd.db.TrackingInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceManagerViewActivity extends BaseActivity {
	protected static final String TAG = "DeviceManagerViewActivity";
	
	/**
	 * Application object cast in onCreate; it holds the device list, user info and selected IDs.
	 * The handler reads its list and the list-loading task replaces it.
	 */
	private AppShare ashare;
	
	private LinearLayout btnTotalNumber, btnOnlineNumber, btnOfflineNumber;
	
	private TextView lblTotalNumber, lblOnlineNumber, lblOfflineNumber;
	
	private EditText edtKeyword;
	
	private Button btnTopReturn, btTopRight, btnTopRefresh;
	
	private ListView lvDevices;
	
	private ItemDeviceInfoAdapter deviceAdapter;
	/**
	 * List bound to the adapter and indexed by item clicks. After refreshDevicesData it is the
	 * shared list itself; each message 1 swaps in a fresh filtered copy, so the shared list is
	 * never changed by filtering.
	 */
	List<DeviceInfo> findLists = new ArrayList<DeviceInfo>();
	
	/**
	 * onResume also runs right after onCreate, which has already shown the current list; this flag
	 * skips a network reload on that first pass.
	 */
	private boolean isFirstLoad = true;
	
	//note:定义设备列表筛选类别(0：全部设备， 1：在线设备， 2：离线设备)
    private int iFilterType = 0;
	
    /**
     * Filled by getTrackingData from ashare.getAllDeivceIDs before the IDs are joined into the
     * request.
     */
    private ArrayList<String> deviceIDs = new ArrayList<String>();
    
	/**
	 * Built on the main thread, so messages posted from listeners and task callbacks are handled
	 * on the UI thread and may touch views.
	 */
	@SuppressLint({ "HandlerLeak", "DefaultLocale" })
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1:
				try{
					// The keyword and each searched field are lowercased, so matching is a
					// case-insensitive substring test; keyword "ab1" matches plate "XAB123". If a
					// searched field is null, toLowerCase throws and the catch below keeps the old
					// list on screen.
					String sKeyword = edtKeyword.getText().toString().trim().toLowerCase();
					findLists = new ArrayList<DeviceInfo>();
	            	int iCount = ashare.getmDeviceInfo().size();
	            	
	            	// An empty or all-space keyword skips the text test, so every device that
	            	// passes the status filter is shown.
	            	if(sKeyword.length() > 0)
	            	{
	    			    for(int i=0; i<iCount; i++)
	    			    {
	    			    	if( ashare.getmDeviceInfo().get(i).getLicenseplate().toLowerCase().contains(sKeyword) ||
	    			    		ashare.getmDeviceInfo().get(i).getDeviceno().toLowerCase().contains(sKeyword) ||
	    			    		ashare.getmDeviceInfo().get(i).getSimcard().toLowerCase().contains(sKeyword) ||
	    			    		ashare.getmDeviceInfo().get(i).getBrand().toLowerCase().contains(sKeyword) )
	    			    	{
	    			    		// The status filter applies only to keyword matches; any filter
	    			    		// value other than 0, 1 or 2 adds nothing.
	    			    		if(iFilterType == 0)
	    			    			findLists.add( ashare.getmDeviceInfo().get(i) );
	    			    		else if(iFilterType == 1 && ashare.getmDeviceInfo().get(i).isOnline() == true)
	    			    			findLists.add( ashare.getmDeviceInfo().get(i) );
	    			    		else if(iFilterType == 2 && ashare.getmDeviceInfo().get(i).isOnline() == false)
	    			    			findLists.add( ashare.getmDeviceInfo().get(i) );
	    			    	}
	    			    }
	            	}
	            	else
	            	{
	            		for(int i=0; i<iCount; i++)
	    			    {
	            			if(iFilterType == 0)
	    			    		findLists.add( ashare.getmDeviceInfo().get(i));
	    			    	else if(iFilterType == 1 && ashare.getmDeviceInfo().get(i).isOnline() == true )
	    			    		findLists.add( ashare.getmDeviceInfo().get(i) );
	    			    	else if(iFilterType == 2 && ashare.getmDeviceInfo().get(i).isOnline() == false)
	    			    		findLists.add( ashare.getmDeviceInfo().get(i) );
	    			    }
	            	}
			    	
	            	// A new adapter is bound because findLists now points to a new list object,
	            	// and the old adapter still holds the previous list.
	            	refreshDevicesData3();
				} catch(Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:	
				// Counts run over the whole shared list, ignoring the keyword and status filter.
				// With 5 devices, 3 of them online, the labels read 5, 3 and 2.
				int iCount = ashare.getmDeviceInfo().size();
				int iOnline = 0;
				int iOffline = 0;
			    for(int i=0; i<iCount; i++)
			    {
			    	if( ashare.getmDeviceInfo().get(i).isOnline() )
			    		iOnline++;
			    	else
			    		iOffline++;
			    }
			    
			    lblTotalNumber.setText("" + (iOnline+iOffline) );		//设备总数
			    lblOnlineNumber.setText("" + iOnline);					//在线设备数
			    lblOfflineNumber.setText("" + iOffline);				//离线设备数
				break;
			case 3:
				// Repaints rows from the current adapter without rebuilding or refiltering the
				// list.
				refreshDevicesData2();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_manager_view);
		
		// The cast requires the manifest's application class to be AppShare.
		ashare = (AppShare)getApplicationContext();
		iFilterType = 0;
		
		btnTopReturn = (Button)findViewById(R.id.btTopReturn);
		btnTopReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btTopRight = (Button)findViewById(R.id.btTopRight);
		btTopRight.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DeviceManagerViewActivity.this, DeviceAddViewActivity.class);
				startActivity(intent);
			}
			
		});
		
		btnTopRefresh = (Button)findViewById(R.id.btTopRefresh);
		btnTopRefresh.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Refresh fetches tracking data for known devices; it does not reload the device
				// list itself.
				getTrackingData();
			}
			
		});
		
		//添加设备按钮目前对所有用户类型均隐藏
		if(ashare.getmUserInfo().getUsertype().equals("4"))
			btTopRight.setVisibility(View.GONE);
		else
			btTopRight.setVisibility(View.GONE);
		
		
		edtKeyword = (EditText)findViewById(R.id.edtKeyword);
		edtKeyword.addTextChangedListener(new TextWatcher() {
		        @SuppressLint("LongLogTag")
				@Override
		        public void afterTextChanged(Editable s) {
		             Log.d(TAG, "afterTextChanged");
		        }

		        @SuppressLint("LongLogTag")
				@Override
		        public void beforeTextChanged(CharSequence s, int start, int count,
		                       int after) {
		             Log.d(TAG, "beforeTextChanged");
		        }

		        @Override
		        public void onTextChanged(CharSequence s, int start, int before,
		                     int count) {
		        	// Each edit posts message 1, so the full shared list is filtered again on
		        	// every keystroke.
		        	handler.sendEmptyMessage(1);
		        }

		});
		
		lblTotalNumber = (TextView)findViewById(R.id.lblTotalNumber);
		lblOnlineNumber = (TextView)findViewById(R.id.lblOnlineNumber);
		lblOfflineNumber = (TextView)findViewById(R.id.lblOfflineNumber);
		
		btnTotalNumber = (LinearLayout)findViewById(R.id.lltTotalNumber);
		btnOnlineNumber = (LinearLayout)findViewById(R.id.lltOnlineNumber);
		btnOfflineNumber = (LinearLayout)findViewById(R.id.lltOfflineNumber);
		
		btnTotalNumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//note:设备类别（0：全部设备， 1：在线设备， 2：离线设备）点击设备总数显示全部设备
				iFilterType = 0;		
				// Changes only the status filter; message 1 reapplies it together with the current
				// keyword.
				handler.sendEmptyMessage(1);
			}
		});
		btnOnlineNumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//note:设备类别（0：全部设备， 1：在线设备， 2：离线设备）点击设备在线显示在线设备
				iFilterType = 1;		
				handler.sendEmptyMessage(1);
			}
		});
		btnOfflineNumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//note:设备类别（0：全部设备， 1：在线设备， 2：离线设备）点击设备离线显示离线设备
				iFilterType = 2;		
				handler.sendEmptyMessage(1);
			}
		});
		
		lvDevices = (ListView)findViewById(R.id.lvDevices);
		lvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes findLists, the list the adapter was built on, so it matches the
				// visible filtered rows.
				DeviceInfo device = findLists.get(position);
				// A device with 46 days left and not expired gets the info page; one with 45 days
				// left, or already expired, gets the payment page.
				if(device.getExpiredDays() > 45 && device.isExpired() == false){	//到期天数大于45天且未过期
					// The device's numeric ID is put in the query string and loginid is left
					// empty; the page opens in whatever app handles ACTION_VIEW.
					String uriString="http://www.tracker-portal.example:97/userInfo.html?deviceid="+device.getDeviceid()+"&loginid=";
                    Uri uri=Uri.parse(uriString);//初始化URI
                    Intent intent=new Intent(Intent.ACTION_VIEW, uri);//指定动作
                    startActivity(intent);
				}else{
					String uriString="http://www.tracker-portal.example:97/pay.html?deviceid="+device.getDeviceid()+"&loginid=";
                    Uri uri=Uri.parse(uriString);//初始化URI
                    Intent intent=new Intent(Intent.ACTION_VIEW, uri);//指定动作
                    startActivity(intent);
				}
			}
		});
		// The first binding uses the shared list as is, with no keyword or status filtering.
		refreshDevicesData();	
		
		//note:加载完设备列表先默认显示当前用户的所有设备
		handler.sendEmptyMessage(2);	//设备信息的显示个数
	}
		
	@Override
	protected void onResume() {
		//note:再次返回设备列表时刷新设备状态，首次加载时不刷新
		super.onResume();
		if(isFirstLoad==false)
		{
			LoadGetDevicesDataTask task = new LoadGetDevicesDataTask();
			// User type picks the web method: "3" and "4" each have their own, and any other type
			// uses the admin method. The argument is userid and usertype joined by "$".
			if(this.ashare.getmUserInfo().getUsertype().equals("3"))
				task.execute(new String[]{ "xbd_DeviceInfoGetData", this.ashare.getmUserInfo().getUserid()+"$" +this.ashare.getmUserInfo().getUsertype()});
			else if(this.ashare.getmUserInfo().getUsertype().equals("4"))
				task.execute(new String[]{ "xbd_DeviceInfoGetDataID", this.ashare.getmUserInfo().getUserid()+"$" +this.ashare.getmUserInfo().getUsertype()});
			else
				task.execute(new String[]{ "xbd_DeviceInfoGetDataAdmin", this.ashare.getmUserInfo().getUserid()+"$" +this.ashare.getmUserInfo().getUsertype()});
		}
		// Set after the check so only the first resume is skipped.
		isFirstLoad = false;
	}
	
	//note:设备轨迹数据
    private void getTrackingData() {
    	LoadDeviceTrackDataTask task = new LoadDeviceTrackDataTask();
    	
    	// The IDs are joined with commas, with no comma before the first; "12", "15" and "20"
    	// become "12,15,20". An empty list sends just "$".
    	deviceIDs = this.ashare.getAllDeivceIDs();
    	String sDeviceID = "";
    	
    	for(int i=0; i<deviceIDs.size(); i++)
    	{
    		if(sDeviceID.length() <= 0)
    			sDeviceID = deviceIDs.get(i).toString();
    		else
    			sDeviceID += "," + deviceIDs.get(i).toString();
    	}

        // The argument ends with "$", the same delimiter used in the userid$usertype argument in
        // onResume.
        task.execute(new String[]{ "xbd_DeviceInfoGetTracking", sDeviceID + "$"});
    }
	
	/**
	 * A linear search of the shared list by device ID; only the first match is updated, and an ID
	 * not in the list is ignored. The online flag is copied from the tracking point, so later
	 * filtering and counting reflect it.
	 */
	private void setTrackingData( int deviceid, TrackingInfo trackinginfo ) {
		int iSize = this.ashare.getmDeviceInfo().size();
		for(int i=0; i<iSize; i++) {
			if( this.ashare.getmDeviceInfo().get(i).getDeviceid() == deviceid ) {
				this.ashare.getmDeviceInfo().get(i).setLastTrackingInfo( trackinginfo );
				
				this.ashare.getmDeviceInfo().get(i).setOnline( trackinginfo.isOnline() );
				break;
			}
		}
	}
	
	private void refreshDevicesData() {
		// Aliases the shared list instead of copying it, so the adapter shows the shared objects
		// directly.
		findLists = this.ashare.getmDeviceInfo();
	    deviceAdapter = new ItemDeviceInfoAdapter(this, findLists);
	    lvDevices.setAdapter(deviceAdapter);
	}
	
	private void refreshDevicesData2() {
		deviceAdapter.notifyDataSetChanged();
	}
	
	private void refreshDevicesData3() {
		deviceAdapter = new ItemDeviceInfoAdapter(this, findLists);
	    lvDevices.setAdapter(deviceAdapter);
	}
	
	/**
	 * Fetches the device list for the current user type and replaces the shared list with the
	 * parsed rows.
	 */
	class LoadGetDevicesDataTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			// params[0] is the web method name and params[1] its single argument string.
			return HttpWebServicesPost.GetFromWsData( params[0], params[1] );
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// A null result is treated as a network failure: a toast is shown and the existing
			// data is kept.
			if(result==null)
			{
				ToastUtil.showErrorToast(getApplicationContext(), getApplicationContext().getString(R.string.errorstate) + " : " + getApplicationContext().getString(R.string.networderror));
				return;
			}
			Log.i("LoadDevicesDataTask", result);
			
			// Responses without this marker text, or without braces, are ignored silently, leaving
			// the current list in place.
			if( result.contains("DeviceInfoViewGet") == false )
				return;
			
			if( result.contains("{")==true && result.contains("}")==true  )
			{
					
				JSONObject jo = null;
				String sErrMsg = null;
				try {
					jo = new JSONObject( result );
					// If parsing fails or errmsg is absent, the exception message becomes sErrMsg.
					// A non-empty sErrMsg skips the rows, but messages 1 and 2 are still sent.
					sErrMsg = jo.getString("errmsg");
				} catch (JSONException e) {
					e.printStackTrace();
					sErrMsg = e.getMessage();
				}
				
				ArrayList<DeviceInfo> deviceinfos = new ArrayList<DeviceInfo>();		//当前用户的所有设备
				ArrayList<String> selectedIDs = new ArrayList<String>();
				// IDs already chosen elsewhere in the app; each parsed device is marked selected
				// when its ID is in this list.
				ArrayList<String> deivceIDs = ashare.getDeivceIDs();
				if(sErrMsg.length() == 0)
				{
					int count = 0;
					try {
						count = jo.getInt("total");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					// A total of 0, or a missing total, leaves the shared list unchanged, so the
					// previous devices remain.
					if(count > 0) {
						try {
							JSONArray jsonarray = jo.getJSONArray("rows");
							for(int i=0; i<jsonarray.length(); i++) {
								JSONObject row = jsonarray.getJSONObject(i);
								DeviceInfo deviceinfo = new DeviceInfo();
								
								String sID = row.getString("deviceid").trim();
								String licenseplate = row.getString("licenseplate").trim();
								String deviceno = row.getString("deviceno").trim();
								String snno = row.getString("snno").trim();
								String simcard = row.getString("simcard").trim();
								String devicetype = row.getString("devicetype").trim();
								String service_status = row.getString("service_status").trim();
								String subordinate_type = row.getString("subordinate_type").trim();
								String groupid = row.getString("groupid").trim();
								String groupname = row.getString("groupname").trim();
								String is_online = row.getString("is_online").trim();
								String expired = row.getString("expired").trim();
								String strBrand = row.getString("brand").trim();
								String strBodyColor = row.getString("body_color").trim();
								
								deviceinfo.setbSelect(false);
								for(int j=0; j<deivceIDs.size(); j++) {
									if( deivceIDs.get(j).equals( sID ) ) {
										deviceinfo.setbSelect(true);
										selectedIDs.add(sID);
										break;
									}
								}
								
								deviceinfo.setDeviceid( Integer.parseInt(sID) );
								deviceinfo.setLicenseplate( licenseplate );
								deviceinfo.setDeviceno( deviceno );
								deviceinfo.setSnno( snno );
								deviceinfo.setSimcard( simcard );
								deviceinfo.setDevicetype( devicetype );
								deviceinfo.setService_status( service_status );
								deviceinfo.setSubordinate_type( subordinate_type );
								deviceinfo.setGroupid( groupid );
								deviceinfo.setGroupname( groupname );
								// Only the exact string "1" counts as online.
								deviceinfo.setOnline( is_online.equals("1") );
								deviceinfo.setExpired("" + expired);
								deviceinfo.setBrand(strBrand);
								deviceinfo.setBody_color(strBodyColor);
								deviceinfos.add(deviceinfo);
							}
							
							// The shared list is replaced only after every row has parsed; a
							// JSONException partway through keeps the old list.
							ashare.setmDeviceInfo(deviceinfos);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				
				// Re-filters with the current keyword and status filter, then refreshes the
				// counters from the new list.
				handler.sendEmptyMessage(1);

				handler.sendEmptyMessage(2);
				
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
	}
	
	/**
	 * Fetches the latest tracking point for each requested device and merges it into the shared
	 * device objects by ID.
	 */
	class LoadDeviceTrackDataTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			return HttpWebServicesPost.GetFromWsData( params[0], params[1] );
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if(result==null)
			{
				ToastUtil.showErrorToast(getApplicationContext(), getApplicationContext().getString(R.string.errorstate) + " : " + getApplicationContext().getString(R.string.networderror));
				return;
			}
			Log.i("LoadDeviceTrackDataTask", result);
			
			// Tracking responses are recognised by their own marker text; anything else is
			// ignored.
			if( result.contains("DeviceTrackingViewGet") == false )
				return;
			
			if( result.contains("{")==true && result.contains("}")==true  )
			{	
					
				JSONObject jo = null;
				String sErrMsg = "";
				try {
					jo = new JSONObject( result );
					sErrMsg = jo.getString("errmsg");
				} catch (JSONException e) {
					e.printStackTrace();
					sErrMsg = e.getMessage();
				}
				
				// Unlike the device-list task, messages 1 and 2 are sent here only when errmsg is
				// empty.
				if(sErrMsg.length() == 0)
				{
					int count = 0;
					try {
						count = jo.getInt("total");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					if(count > 0) {
						try {
							JSONArray jsonarray = jo.getJSONArray("rows");
							for(int i=0; i<jsonarray.length(); i++) {
								JSONObject row = jsonarray.getJSONObject(i);
								
								int deviceid = Integer.parseInt(row.getString("deviceid"));
								
								TrackingInfo trackinginfo = new TrackingInfo();
								trackinginfo.setLocation_time( row.getString("location_time") );
								trackinginfo.setReal_x(Double.parseDouble(row.getString("real_x")));
								trackinginfo.setReal_y(Double.parseDouble(row.getString("real_y")));
								trackinginfo.setDef_x(Double.parseDouble(row.getString("def_x")));
								trackinginfo.setDef_y(Double.parseDouble(row.getString("def_y")));
								trackinginfo.setSpeed( Integer.parseInt( row.getString("speed") ) );
								trackinginfo.setDirection( Integer.parseInt( row.getString("dirction") ) );
								trackinginfo.setStatus( row.getString("status") );
								// is_online is parsed as an integer, and only 1 means online.
								trackinginfo.setOnline( Integer.parseInt( row.getString("is_online") ) == 1 );
								trackinginfo.setLocation( row.getString("location") );
								
								// Updates the matching shared device; the message 1 that follows
								// rebuilds the view, so the online and offline filters see the new
								// status.
								setTrackingData(deviceid, trackinginfo);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					handler.sendEmptyMessage(1);

					handler.sendEmptyMessage(2);
				}        
				
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
	}
}
