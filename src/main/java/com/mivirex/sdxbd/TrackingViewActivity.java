/*
 * Shows the user's selected vehicles on a Baidu map and refreshes their positions by polling a web
 * service every ten seconds while the screen is resumed. It also shows the phone's own position,
 * draws a line with the distance between the phone and a tracked vehicle, and creates, shows or
 * deletes a circular geofence for a vehicle. onResume reloads the selected device ids and starts a
 * Timer whose task launches LoadDeviceTrackDataTask. That task's reply updates the shared AppShare
 * device list, then initDeviceLocation clears the map and redraws the markers, the line, the
 * circles and the person marker. Most UI steps go through the handler's integer message codes, and
 * lastmonitorcph decides what the map follows: empty means vehicles, a plate means that vehicle,
 * and "person" means the phone.
 */
package com.mivirex.sdxbd;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.map.SupportMapFragment;
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.baidu.mapapi.utils.CoordinateConverter.CoordType;
import com.baidu.mapapi.utils.DistanceUtil;
import com.bugtags.library.Bugtags;
import com.mivirex.sdxbd.Unit.DateUtil;
import com.mivirex.sdxbd.Unit.StringUtil;
import com.mivirex.sdxbd.Unit.ToastUtil;
import com.mivirex.sdxbd.db.CircleInfo;
import com.mivirex.sdxbd.db.DeviceInfo;
import com.mivirex.sdxbd.db.HttpWebServicesPost;
import com.mivirex.sdxbd.db.TrackingInfo;

import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All map and tracking state lives in fields of this activity. The handler, the click listener,
 * the timer task and the inner AsyncTask classes read and write these fields directly, so a change
 * to one field's meaning affects all of them.
 */
@SuppressLint({ "SdCardPath", "NewApi", "InflateParams" })
public class TrackingViewActivity extends FragmentActivity{
	public final static String DEBUG_TAG = "TrackingViewActivity";
	private AppShare ashare;
	private MapView mMapView;
	private BaiduMap mapBaidu;
	private SupportMapFragment mapBaiduFra;
	private View btnTopReturn;
	private Button btTopRight;
	// True from map setup or onResume until onPause or onDestroy. While it is false the timer task
	// sends no request and initDeviceLocation draws nothing.
	private boolean mapOpen=false;
	// Markers added by the last redraw. The list is emptied together with the map at the start of
	// each redraw, and message 190 clears the map only when this list is non-empty.
	private ArrayList<Marker> mTrackingMarkers;
	// Position of the vehicle the map was last centred on by a redraw; the car-location button
	// recentres on it.
	private LatLng center ;
	private ImageButton btnPersonLocation,btnCarLocation,btnsetMapNavi,btnSetMapType,btnsetMapCircle;
	// currentMarker is the last marker the user tapped, set by the marker click listener; circle
	// drawing, geofence creation and navigation read its position. mPersonMarker is the one phone
	// marker, replaced on each update.
	private Marker currentMarker,mPersonMarker;
	private RelativeLayout zoomcontrols;
	private ImageButton btnZoomin,btnZoomout;
	private TextView txtRiadus;
	private Button btnSetGeofense2;
	
	private LocationManager locManager;
	// Chosen by initProvider from the enabled providers only; it stays null when none matches, and
	// message 3 then gives up.
	private String bestProvider;
	// Latest raw phone fix. It comes from getLastKnownLocation or from either listener, and it is
	// not converted to map coordinates.
	private Location locationperson;
	// Set once the person button has been pressed. After that each redraw adds the person marker
	// back, because the map clear removes it.
	private boolean bLocation;
	// Kept so that recentring does not change the zoom the user picked; setMapCenter and each
	// redraw copy the map's current zoom into it first.
	private float zoomlevel = 16;
	// Sent with each poll. The first request after the activity starts carries an empty string;
	// later requests carry the time the previous request was sent.
	private String lastTrackingTime = "";

	// Icons are chosen per vehicle in initDeviceLocation by subordinate type, online flag and
	// status text.
	BitmapDescriptor bdCarOffline = BitmapDescriptorFactory
			.fromResource(R.drawable.nui0041);
	BitmapDescriptor bdCarOnline = BitmapDescriptorFactory
			.fromResource(R.drawable.nui0042);
	BitmapDescriptor bdCarRunning = BitmapDescriptorFactory
			.fromResource(R.drawable.nui0044);

	BitmapDescriptor bdMtoOffline = BitmapDescriptorFactory
			.fromResource(R.drawable.motor_i0);
	BitmapDescriptor bdMtoOnline = BitmapDescriptorFactory
			.fromResource(R.drawable.motor_r0);
	BitmapDescriptor bdMtoRunning = BitmapDescriptorFactory
			.fromResource(R.drawable.motor_g0);
	
	BitmapDescriptor bdPerson = BitmapDescriptorFactory
			.fromResource(R.drawable.personloc);
	// True while the user edits a new circle. In that mode the stored fence circle is hidden and
	// the radius controls are shown.
	boolean isDrawaingCircle=false;
	// Radius of the edited circle in metres. The zoom buttons keep it between 30 and 500, and it
	// is sent as the fence radius.
	int iradius=100;
	// Wires the views, then posts message 1 rather than building the map here. The handler runs on
	// the main thread, so map setup starts only after onCreate has returned.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tracking_view);
		ashare = (AppShare) this.getApplicationContext();
		center = new LatLng(22.0214321, 114.0214321);
		mTrackingMarkers = new ArrayList<Marker>();
		// Line points for tracking: index 0 is the vehicle and index 1 is the phone.
		points_tracking= new ArrayList<LatLng>();
		
		btnTopReturn = (Button) findViewById(R.id.btTopReturn);
		btnTopReturn.setOnClickListener(_OnClickListener);
		
		btTopRight= (Button) findViewById(R.id.btTopRight);
		btTopRight.setOnClickListener(_OnClickListener);
		
		btnPersonLocation = (ImageButton) findViewById(R.id.btnPersonLocation);
        btnPersonLocation.setVisibility(View.VISIBLE);
		btnCarLocation = (ImageButton) findViewById(R.id.btnCarLocation);
		
		btnsetMapNavi = (ImageButton)findViewById(R.id.btnsetMapNavi);
		// Shown only after a vehicle's info window opens while a phone fix is known.
		btnsetMapNavi.setVisibility(View.GONE);//默认不显示
		
		btnSetMapType= (ImageButton)findViewById(R.id.btnsetMapType);
		
		btnsetMapCircle = (ImageButton)findViewById(R.id.btnsetMapCircle);
		// Shown when a vehicle marker's info window opens, and hidden again after a geofence is
		// saved.
		btnsetMapCircle.setVisibility(View.GONE);//默认不显示
		
		
		btnPersonLocation.setOnClickListener(_OnClickListener);
		btnCarLocation.setOnClickListener(_OnClickListener);
		btnsetMapNavi.setOnClickListener(_OnClickListener);
		btnSetMapType.setOnClickListener(_OnClickListener);
		btnsetMapCircle.setOnClickListener(_OnClickListener);
		
		zoomcontrols=(RelativeLayout)findViewById(R.id.zoomControls12);
		// Radius controls appear only while a circle is being edited.
		zoomcontrols.setVisibility(View.GONE);//默认不显示
		btnZoomin=(ImageButton)findViewById(R.id.btnsetZoomIn);
		btnZoomout=(ImageButton)findViewById(R.id.btnsetZoomOut);
		txtRiadus=(TextView)findViewById(R.id.txtRiadus);
		btnZoomout.setOnClickListener(_OnClickListener);
		btnZoomin.setOnClickListener(_OnClickListener);
		
		
		btnSetGeofense2 = (Button)findViewById(R.id.btnSetGeofence2);
		btnSetGeofense2.setOnClickListener(_OnClickListener);
		
	    
		handler.sendEmptyMessage(1);// 初始化地图
	}
	
	// True when the package manager knows the package (another app's data directory cannot be seen).
	private boolean isInstallByread(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
	}
	
	
	// Device id of the marker whose info window was opened last. The history button, the geofence
	// query and geofence creation all use it.
	private String m_deviceid;
	// Centres on the tapped marker and makes its title the followed one. For the person marker or
	// a marker titled circle it stops there. Otherwise it fills the info window from the marker's
	// extra Bundle, wires the window's buttons, shows it and posts message 9 to load the vehicle's
	// geofence. An exception outside the Bundle reading is printed and ends the method.
	private void showInfoMarker(Marker mMarker){
		try {
			View layout;
			final String titlestring=mMarker.getTitle();
			LatLng position = mMarker.getPosition();
			setMapCenter(position);
			// Redraws compare lastmonitorcph with each plate, so this keeps the map following the
			// tapped vehicle on later polls.
			lastmonitorcph=titlestring;
			if(titlestring.equals("person"))return;
			if(titlestring.equals("circle"))return;
			// The circle button is offered only for vehicle markers, since both early returns come
			// before this line.
			btnsetMapCircle.setVisibility(View.VISIBLE);
			
			mapInfoShow = true;
			LayoutInflater inflaterDl = LayoutInflater.from(this.getApplicationContext());
			layout = (View) inflaterDl.inflate(R.layout.map_infoshow_item, null);
			TextView itemText = (TextView)layout.findViewById(R.id.itemText);
			TextView itemInfoTime = (TextView)layout.findViewById(R.id.itemInfoTime);
			TextView itemInfoSpeedAndDia = (TextView)layout.findViewById(R.id.itemInfoSpeedAndDia);
			TextView itemInfoStatus = (TextView)layout.findViewById(R.id.itemInfoStatus);
			
			
			
			
			// Keys in this Bundle are the ones initDeviceLocation puts into each marker's
			// extraInfo.
			Bundle bundle=mMarker.getExtraInfo();
			itemText.setText("[ "+titlestring+" ]");
			StringBuilder sb= new StringBuilder();
			try {
				
				
				if(bundle!=null && bundle.containsKey("deviceid")){
					m_deviceid=StringUtil.getStringFromBundle(bundle, "deviceid", "");
				}
				
				if(bundle!=null && bundle.containsKey("location_time")){
					String lt = StringUtil.getStringFromBundle(bundle, "location_time", "");
					itemInfoTime.setText("时间:"+lt);
				}
				
					// Speed and direction are copied as text; a missing key leaves only the label.
					// Example line: "速度: 45   方向: 90   ACC 开".
					sb.append("速度: ");
					if(bundle!=null && bundle.containsKey("speed")){
						String speed = StringUtil.getStringFromBundle(bundle, "speed", "0");
						sb.append(speed);
					}
					
					sb.append("   方向: ");
					if(bundle!=null && bundle.containsKey("direction")){
						String direction = StringUtil.getStringFromBundle(bundle, "direction", "0");
						sb.append(direction);
					}
					
					// A status containing G06 shows the off label (关) and any other status shows
					// the on label (开). Without an acc key nothing follows "ACC ".
					sb.append("   ACC ");
					if(bundle!=null && bundle.containsKey("acc")){
						String acc = StringUtil.getStringFromBundle(bundle, "acc", "G06");
						if(acc.contains("G06")){
							sb.append("关");
						}else{
							sb.append("开");
						}
					}
					sb.append(""); 
					
					// LatLng takes the latitude (real_y) first. Geofence creation later reads
					// m_ll.longitude and m_ll.latitude.
					m_ll= new LatLng(Double.parseDouble(StringUtil.getStringFromBundle(bundle, "real_y", "0")), 
							Double.parseDouble(StringUtil.getStringFromBundle(bundle, "real_x", "0")));
					itemInfoSpeedAndDia.setText(sb.toString());
				
				
				
				if(bundle!=null && bundle.containsKey("address")){
					String address = StringUtil.getStringFromBundle(bundle, "address",  "(   )");
					itemInfoStatus.setText(address);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally{
				
			}
			
			
			
			// Posts message 4 with the device id in a Bundle, and the handler opens the history
			// screen.
			Button btnHistory = (Button)layout.findViewById(R.id.btnHistory);
			btnHistory.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			btnHistory.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Message msg = new Message();
					Bundle bundle=new Bundle();
					bundle.putString("deviceid", m_deviceid);
					msg.what = 4;
					msg.setData(bundle);
					handler.sendMessage(msg);	
				}
			});
			
			final Button btnClearGeoFence = (Button)layout.findViewById(R.id.btnClearGeoFence);
			btnClearGeoFence.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			btnClearGeoFence.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							TrackingViewActivity.this);
					dialog.setTitle("提醒");
					dialog.setMessage("确定删除该车的电子围栏？");
					dialog.setPositiveButton("删除",
							new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// ciInfo stays null until the geofence query started by
									// message 9 returns a fence, so deletion is skipped for a
									// vehicle without one.
									if(ciInfo==null)return;
									if(ciInfo.getAreaid()<=0)return;
									String username = ashare.getmUserInfo().getUsername();
									int areaid = ciInfo.getAreaid();
									new LoadDeleteGeofenceTask().execute("xbd_AreaInfoDelete",
											areaid+"$"+username+"$127.0.0.1$android");
								}
							});
					dialog.setNegativeButton("取消",
							new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					dialog.show();
				}
			});
			btnClearGeoFence.setVisibility(View.VISIBLE);
			
			// Clearing mapInfoShow stops later redraws from opening the window again.
			ImageButton btnMapInfoClose2 = (ImageButton)layout.findViewById(R.id.btnMapInfoClose2);
			btnMapInfoClose2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mapInfoShow=false;
					handler.sendEmptyMessage(7);		
				}
			});						
			
					
			// Pressing this on the vehicle already tracked toggles tracking. On any other vehicle
			// it turns tracking on and switches the tracked plate.
			final Button btnTracking = (Button)layout.findViewById(R.id.btnTracking);
			btnTracking.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			btnTracking.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(lastlocationcph.equals(titlestring)){
						bTracking=!bTracking;
					}else{
						bTracking=true;
					}
					
					lastlocationcph=titlestring;					
					// The point list and the time are reset, so the line is rebuilt from scratch
					// on the next redraw.
					points_tracking= new ArrayList<LatLng>();
					lastlocationtime="";
					
					if(bTracking){
						btnTracking.setText("取消追踪");
					}else{
						btnTracking.setText("打开追踪");
					}
					
					mapInfoShow=false;
					handler.sendEmptyMessage(7);
					
					// Tracking needs the phone position as the line's second point, so a location
					// request is started. Message 3 re-enables the button when it finishes.
					btnPersonLocation.setEnabled(false);
					handler.sendEmptyMessage(3);
					
				}
			});
			
			// When the window reopens, the label matches the current tracking state for this
			// vehicle.
			if(bTracking && lastlocationcph.equals(titlestring)){
				btnTracking.setText("取消追踪");
			}else{
				btnTracking.setText("打开追踪");
			}
			
			
			// The window is drawn with a y offset of -15 from the marker position. It is kept in
			// mInfoWindow so that redraws can show it again while mapInfoShow is true.
			mInfoWindow = new InfoWindow(layout, position, - 15);
	        mapBaidu.showInfoWindow(mInfoWindow);
	        // Navigation needs an origin, so its button appears only when a phone fix exists.
	        if(locationperson!=null)btnsetMapNavi.setVisibility(View.VISIBLE);
	        handler.sendEmptyMessage(9);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			
		}
	}
	private InfoWindow mInfoWindow;
	// Does nothing for null. CoordType.GPS marks the input as a raw device reading to be converted
	// to map coordinates. The result is kept in personCenter as the second line point, and each
	// call replaces the person marker.
	private void updateToPersonLocation(Location location) {
		if (location != null) {

			try {
				double lng = location.getLongitude();
				double lat = location.getLatitude();
				
				LatLng sourceLatLng = new LatLng(lat,lng);
				CoordinateConverter converter  = new CoordinateConverter();
				converter.from(CoordType.GPS);
				converter.coord(sourceLatLng);
				LatLng desLatLng = converter.convert(); 
				personCenter = desLatLng;
				int iZIndex = 9;
				
				OverlayOptions overlayOptions;
				overlayOptions = new MarkerOptions().position(desLatLng)
						.icon(bdPerson).zIndex(iZIndex).draggable(false)
						.title("person").rotate(0);
				
				
				if (mapBaidu != null) {
					// The old marker is removed before the new one is added, so at most one person
					// marker exists.
					if (mPersonMarker != null) mPersonMarker.remove();
					mPersonMarker =(Marker) mapBaidu.addOverlay(overlayOptions);
				}
				
				
				// The map follows the phone only after the person button has set lastmonitorcph to
				// "person".
				if(lastmonitorcph.equals("person")){
					setMapCenter(desLatLng);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {

			}
		}
	}
	
	// Chooses the best enabled provider for fine accuracy at low power, then seeds locationperson
	// with that provider's last known fix. The person marker can then be drawn without waiting for
	// a new update. Without either location permission it shows a toast and leaves locationperson
	// unchanged.
	private void initProvider(){
		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// 查询GPS模块是否开启
		locManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);

		Criteria criteria = new Criteria();// 通过一个设置条件的对象，返回一个Criteria
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);// 不要求海拔数据
		criteria.setBearingRequired(false);// 不要求方位数据
		criteria.setCostAllowed(true);// 是否允许付费
		criteria.setPowerRequirement(Criteria.POWER_LOW); // 对电量的要求,获取经纬度数据需要消费电力
		// The true argument restricts the choice to enabled providers, so this is null when none
		// is enabled.
		bestProvider = locManager.getBestProvider(criteria, true);
		
		if (ActivityCompat.checkSelfPermission(TrackingViewActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(TrackingViewActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ToastUtil.showToast(TrackingViewActivity.this, "定位功能被禁止");
            return;
        }
		// A null result from getLastKnownLocation also leaves locationperson null.
		if(bestProvider!=null)
		locationperson = locManager.getLastKnownLocation(bestProvider);
	}
	
	private void openGPS(){
		if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& !locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return;
        }
	}
	
	
	// Animates to the given point at the map's current zoom, which is read into zoomlevel first.
	// With no map yet nothing moves, and any exception is ignored.
	private void setMapCenter(LatLng location){
		
		try {
			if(mapBaidu!=null){
				zoomlevel=mapBaidu.getMapStatus().zoom;
			}
			MapStatusUpdate mapStatusUpdate= MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
	        .target(location)
	        .zoom(zoomlevel)
	        .build());
			if(mapBaidu!=null)
			mapBaidu.animateMapStatus(mapStatusUpdate);
		} catch (Exception e) {
			
		} finally{
			
		}
	
	}
	// One Timer and one task, created lazily by startTracking and cancelled and set to null by
	// stopTracking.
	private Timer timer;
	private TimerTask timertask;
	// The first run comes after 1000 ms and later runs every 10000 ms. onResume calls this and
	// onPause stops it, so the two calls come in pairs.
	private void startTracking(){
		if(timer==null){
			timer = new Timer();
		}
		if(timertask==null){
			timertask= new TimerTask() {
				@Override
				public void run() {
					// A request is sent only when there is at least one device id and no request
					// is outstanding. Otherwise message 190 is posted, which clears the map if
					// markers are drawn.
					if(deviceIDs.size()>0 && !btaskrun){
						if(!mapOpen)return;
						
						// The ids are joined with commas, and the time follows a $. Example: ids
						// 12 and 15 with an empty time give "12,15$".
						String deviceids="";
						for(int i=0;i<deviceIDs.size();i++){
							if(deviceids.length()<=0){
								deviceids=deviceIDs.get(i).toString();
							}else{
								deviceids+=","+deviceIDs.get(i).toString();
							}
						}
						
						new LoadDeviceTrackDataTask().execute("xbd_DeviceInfoGetTracking",deviceids+"$"+
								lastTrackingTime);
						
						// Recorded after the request is started, so the next request carries the
						// time this one was sent.
						lastTrackingTime=DateUtil.getSystemTime();
						
					}else{
						handler.sendEmptyMessage(190);
					}
				}
			};
		}
		timer.schedule(timertask, 1000,10000);		
	}
	
	// Handles the message codes on the main thread: 1 map setup, 3 phone location, 4 history, 6
	// open info, 7 and 10 close info, 9 geofence query, 190 clear markers.
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			// Builds the map fragment with a fixed start target, an overlook of -20, the current
			// zoom, the compass on and the built-in zoom controls off. Then it adds the fragment
			// to the layout.
			case 1:
				try {
					initProvider();//初始化位置信息
					openGPS();//检查定位服务
					MapStatus mapStatus = new MapStatus.Builder()
			        .overlook(-20)
			        .target(new LatLng(19.170773,109.781394))
			        .zoom(zoomlevel)
			        .build();
					
					BaiduMapOptions bo = new BaiduMapOptions()
			        .mapStatus(mapStatus)
			        .compassEnabled(true)
			        .zoomControlsEnabled(false);
					mapBaiduFra=SupportMapFragment.newInstance(bo);
					
					
					// If the fragment has no MapView yet, mMapView and mapBaidu stay null and
					// initDeviceLocation fetches them on its first run.
					if(mMapView==null){
						mMapView =mapBaiduFra.getMapView();
					}
					if(mapBaidu==null && mMapView!=null){
						mapBaidu = mMapView.getMap();
					}
					
					getSupportFragmentManager().beginTransaction().add(R.id.mapBaidu, mapBaiduFra, "baidumap_fragment_location").commit();
					
					// Setting mapOpen lets the timer task start polling and the redraw draw.
					mapOpen=true;
					
					setMapCenter(center);
					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					
				}
				break;
			

			// Makes sure a provider exists, checks permission, registers the GPS listener, waits
			// briefly for a first fix if none is cached, then draws the person marker.
			case 3:// 个人位置
				try {
					
					// Set before the checks, so later redraws include the person marker even when
					// this attempt returns early.
					bLocation=true;
					
					if(bestProvider==null){
						initProvider();//初始化位置信息
					}
					if (bestProvider == null) return;
					
					if(!bLocation){
						if(lastmonitorcph.contains("person")){
							lastmonitorcph="";
						}
					}
					
					if (ActivityCompat.checkSelfPermission(TrackingViewActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(TrackingViewActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						ToastUtil.showToast(TrackingViewActivity.this, "定位功能被禁止");
			            return;
			        }
					// The one listener is registered again on each press, which replaces its
					// earlier request; onDestroy removes it. Updates arrive no more often than
					// every 3000 ms and no sooner than 8 m of movement.
					locManager
								.requestLocationUpdates(bestProvider, 3000, 8,
										locationListener1);
					
					// Waits at most two one-second sleeps, and only when no fix is cached.
					int tryi=0;
					while(locationperson==null  && tryi<2){
						try {
							Thread.sleep(1000);
							tryi++;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
					}
					
					updateToPersonLocation(locationperson);
					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The finally block also runs on the early returns, so the button that the
					// press disabled is enabled again.
					btnPersonLocation.setEnabled(true);
				}
				break;
			// Posted by the timer task; clears the map only when markers are drawn.
			case 190:
				try {
					if(mTrackingMarkers.size()>0){
						mTrackingMarkers.clear();
						if (mapBaidu != null) {
							mapBaidu.clear();
						}
					}
				} catch (Exception e) {
					
				} finally{
					
				}
				break;
			case 7://关闭气泡框
				try {
					if(mapBaidu!=null){
						mapBaidu.hideInfoWindow();
					}	
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;	
			// Posted by the marker click listener after it stores the tapped marker.
			case 6:// 显示气泡消息
				showInfoMarker(currentMarker);
				break;
			// Queries the fence for m_deviceid and the user id, sent as deviceid$userid.
			case 9:// 加载气泡获取电子围栏信息
				if(currentMarker==null)return;
				new LoadGeofenceGetDataTask().execute("xbd_AreaInfoDeviceGet",m_deviceid+"$"+
						ashare.getmUserInfo().getUserid());
				break;
			case 10:// 关闭气泡显示
				try {
					mapInfoShow = false;
					if(mapBaidu!=null){
						mapBaidu.hideInfoWindow();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// The message's whole Bundle is passed as the deviceid extra.
			case 4:// 历史轨迹
				Intent intent = new Intent(TrackingViewActivity.this,
						HistoryViewActivity.class);
				intent.putExtra("deviceid", msg.getData());
			
				startActivity(intent);
				break;
			
			} 

		}
	};
	// The GPS listener is registered by message 3. The network listener is registered only when
	// GPS reports out of service, and the next GPS fix removes it.
	private GPSLocationListener locationListener1 = new GPSLocationListener();
	private NetworkLocationListener locationListener2 = new NetworkLocationListener();
	// personCenter is the phone position converted to map coordinates. m_ll is the raw vehicle
	// position read from the open info window.
	private LatLng personCenter=null,m_ll;
	private ArrayList<LatLng> points_tracking;

	// Redraws everything after each poll. It gets the map if it has none yet, clears all overlays,
	// then adds the tracking line and distance label, the marker for each selected device, the
	// stored fence, the edit circle and the person marker. When it obtains the map here it also
	// registers the marker click listener.
	private void initDeviceLocation() {
		try {
			if(!mapOpen)return;
			if(mapBaiduFra==null)return;
			
			if(mMapView==null){
				mMapView =mapBaiduFra.getMapView();
			}
			
			if(mapBaidu==null && mMapView!=null){
				mapBaidu = mMapView.getMap();
				
				if (mapBaidu != null) {
					
					mapBaidu
							.setOnMarkerClickListener(new OnMarkerClickListener() {
								@Override
								public boolean onMarkerClick(Marker marker) {
									currentMarker = marker;
									handler.sendEmptyMessage(6);
									return true;
								}
							});
				}
			}
			// Without a map the redraw stops before clearing anything.
			if(mapBaidu==null || mMapView==null)return;
			
			// map.clear removes every overlay, including the circles and the person marker, so all
			// of them have to be added again below.
			mTrackingMarkers.clear();
			if (mapBaidu != null) {
				mapBaidu.clear();
			}
			float fAnchorX;
			float fAnchorY;
			int iZIndex;

			fAnchorX = 0.5f;
			fAnchorY = 0.5f;
			iZIndex = 9;
			
			if(mapBaidu!=null){
				zoomlevel=mapBaidu.getMapStatus().zoom;
			}

			int size = ashare.getmDeviceInfo().size();
			for (int i = 0; i < size; i++) {
				DeviceInfo s = ashare.getmDeviceInfo().get(i);
				// Devices that are not selected are skipped, which is how the chooser screen's
				// selection reaches the map.
				if (s.isbSelect() == false) {
					continue;
				}
				
				// Drawing uses def_y as latitude and def_x as longitude. real_x and real_y go into
				// the Bundle for the info window and geofence creation.
				LatLng desLatLng = new LatLng(s.getLastTrackingInfo().getDef_y(), s
						.getLastTrackingInfo().getDef_x());
				
				Bundle bundle = new Bundle();
				bundle.putString(
						"location_time",
						s.getLastTrackingInfo().getLocation_time());
				bundle.putString("deviceid", ""+s.getDeviceid());
				
				bundle.putString(
						"speed",
						""+s.getLastTrackingInfo().getSpeed());
				bundle.putString("direction", ""+s.getLastTrackingInfo()
						.getDirection());
				bundle.putString("acc", s.getLastTrackingInfo().getStatus());
				bundle.putString("address", s.getLastTrackingInfo()
						.getLocation());
				bundle.putString("real_x", ""+s.getLastTrackingInfo().getReal_x());
				bundle.putString("real_y", ""+s.getLastTrackingInfo().getReal_y());
				// Any device other than the tracked plate starts a new list, so no points carry
				// over from another vehicle.
				if(!s.getLicenseplate().equals(lastlocationcph))
				{
					points_tracking= new ArrayList<LatLng>();
				}
				// A line is drawn only with tracking on, the device online and its plate equal to
				// the tracked one.
				if(!lastlocationtime.equals(s.getLastTrackingInfo().getLocation_time())){
						if(bTracking && s.isOnline()){
							if(lastlocationcph.equals(s.getLicenseplate())){
								// Adding when empty and then setting keeps index 0 as the latest
								// vehicle point, and index 1 as the phone point when a phone fix
								// exists.
								if(points_tracking.size()<=0){
									points_tracking.add(desLatLng);
								}
									points_tracking.set(0, desLatLng);
									if(this.personCenter!=null){
										if(points_tracking.size()<=1){
											points_tracking.add(personCenter);
										}
											points_tracking.set(1, personCenter);
									}
								
									// Without a phone fix the list holds one point and no line is
									// drawn.
									if(points_tracking.size()>=2){
										OverlayOptions  ooPolyline = new PolylineOptions().width(6)
										    .color(0xFFFF0000).points(points_tracking).visible(true);
										 mapBaidu.addOverlay(ooPolyline);
										 //获取两者距离
										 LatLng llText = new LatLng((points_tracking.get(0).latitude+points_tracking.get(1).latitude)/2,(points_tracking.get(0).longitude+points_tracking.get(1).longitude)/2);
										 // The label sits at the midpoint of the two points. The
										 // distance is in metres, and the label rotates -30
										 // degrees.
										 double dist = DistanceUtil.getDistance(points_tracking.get(0),points_tracking.get(1));
										 String sDistance;
										 DecimalFormat df=new DecimalFormat("#.00"); 
										 // Over 1000 m the distance is shown in kilometres.
										 // Example: 1534.2 gives "1.53公里", and 850 gives
										 // "850.00米".
										 if(dist>1000){
											 dist=dist/1000;
											 sDistance=df.format(dist)+"公里";
										 }else{
											 sDistance=df.format(dist)+"米";
										 }
										 OverlayOptions optionText = new TextOptions().bgColor(0xAAFFFF00)
												    .fontSize(38).fontColor(0xFFFF00FF).text("相距"+sDistance).rotate(-30)
												    .position(llText);
										 mapBaidu.addOverlay(optionText);
										 
									}
									
							}
						}				
				}
				OverlayOptions overlayOptions;
				BitmapDescriptor drawable = null;
				
				// Subordinate type "2" uses the bdMto icons and any other type uses the bdCar
				// icons. Online with a status containing G05 picks the running icon, online
				// otherwise picks the online icon, and offline picks the offline icon.
				if(s.getSubordinate_type().equals("2")){
					if (s.isOnline() == true) {
						if (s.getLastTrackingInfo().getStatus().contains("G05")) {
							drawable = bdMtoRunning;
						} else {
							drawable = bdMtoOnline;
						}
					} else {
						drawable = bdMtoOffline;
					}
				}else{
					if (s.isOnline() == true) {
						if (s.getLastTrackingInfo().getStatus().contains("G05")) {
							drawable = bdCarRunning;
						} else {
							drawable = bdCarOnline;
						}
					} else {
						drawable = bdCarOffline;
					}
				}
				
				// The marker is centred on its point and rotated by 360 minus the direction; a
				// direction of 90 gives 270. The plate becomes the title that showInfoMarker
				// displays and lastmonitorcph matches.
				overlayOptions = new MarkerOptions().position(desLatLng)
						.icon(drawable).zIndex(iZIndex).draggable(false)
						.title(s.getLicenseplate()).extraInfo(bundle).anchor(fAnchorX, fAnchorY)
						.rotate(360-(Float.valueOf(s.getLastTrackingInfo().getDirection()))/1);
				if (mapBaidu != null) {
					Marker mMarker = (Marker) mapBaidu.addOverlay(overlayOptions);
					// With nothing followed, each drawn vehicle recentres the map in turn, so the
					// last selected one ends in the centre.
					if(lastmonitorcph.length()<=0){
						setMapCenter(desLatLng);
						center=desLatLng;
					}else if(lastmonitorcph.equals(s.getLicenseplate())){
						setMapCenter(desLatLng);
						center=desLatLng;
						// The info window is shown again for the followed vehicle while
						// mapInfoShow is true.
						if(mapInfoShow){
							if(mapBaidu!=null && mInfoWindow!=null)mapBaidu.showInfoWindow(mInfoWindow);
						}
						// The stored fence for the followed vehicle is redrawn because the clear
						// removed it.
						if(ciInfo!=null)drawaingCircle2();
					}
					mTrackingMarkers.add(mMarker);
				}
			}
			
			// The circle being edited is redrawn at the tapped marker's position with the current
			// radius.
			if(isDrawaingCircle && currentMarker!=null){
				drawaingCircle(currentMarker.getPosition());
			}
			
			//最后加载自己
			if(bLocation && locationperson!=null){
				// The person marker is added last, after the vehicles, because the clear removed
				// it.
				updateToPersonLocation(locationperson);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

		}
	}

	// Finds the first device with a matching id and replaces its last tracking info and online
	// flag. An id that matches no device is ignored.
	private void setTrackingData(int did,TrackingInfo sNewCurrInfo){
		int size=ashare.getmDeviceInfo().size();
		for(int i=0;i<size;i++){
			if(ashare.getmDeviceInfo().get(i).getDeviceid()==did)
			{
				ashare.getmDeviceInfo().get(i).setLastTrackingInfo(sNewCurrInfo);
				ashare.getmDeviceInfo().get(i).setOnline(sNewCurrInfo.isOnline());
				break;
			}
		}
	}
	
	// The cancelled Timer and task are set to null because a cancelled Timer cannot schedule
	// again. startTracking then creates fresh ones.
	private void stopTracking() {
		if (timertask != null) {
			timertask.cancel();
		}
		if (timer != null) {
			timer.cancel();
		}
		timertask = null;
		timer = null;
	}

	// Stops polling, marks the map closed, removes both location listeners and drops the map
	// reference.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopTracking();
		mapOpen = false;
		// The location listeners end with the screen.
		if (locManager != null) {
			locManager.removeUpdates(locationListener1);
			locManager.removeUpdates(locationListener2);
		}
		
		try {
			if(mMapView!=null){
				mapBaidu = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			
		}
	}

	// Stops polling and pauses the MapView, so nothing is requested or drawn while the screen is
	// hidden.
	@Override
	protected void onPause() {
		super.onPause();
		mapOpen = false;
		stopTracking();
		try {
			if(mMapView!=null){
				mMapView.onPause();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			
		}
		
		Bugtags.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared because a request that was outstanding at pause would otherwise block the first
		// poll.
		btaskrun = false;
		
		try {
			if(mMapView!=null){
				mMapView.onResume();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			
		}
		mapOpen = true;
		// Reloaded each time so a device choice made in DeviceChooseViewActivity takes effect:
		// setmDeviceInfo recomputes the ids from the selection flags that screen changed.
		ashare.setmDeviceInfo(ashare.getmDeviceInfo());
		// The ids the timer task sends are taken fresh here, after the selection has been
		// reapplied.
		deviceIDs = ashare.getDeivceIDs();
		startTracking();
		// An empty value makes the first redraw after resume centre on the vehicles again.
		lastmonitorcph="";
		Bugtags.onResume(this);
	}

	// Each touch is passed to Bugtags before normal dispatch.
	@Override  
    public boolean dispatchTouchEvent(MotionEvent ev)  {  
        Bugtags.onDispatchTouchEvent(this, ev);  
        return super.dispatchTouchEvent(ev);  
    } 
	
	// Device ids polled by the timer task, replaced on each resume.
	private ArrayList<String> deviceIDs = new ArrayList<String>();
	// True while a tracking request is outstanding, so overlapping polls are skipped.
	private boolean btaskrun = false;
	
	// lastlocationcph is the plate whose line is drawn. lastlocationtime is compared with each
	// device's location time before drawing the line.
	private String lastlocationcph="",lastlocationtime="";
	// Tracking on or off for the plate in lastlocationcph, toggled from the info window.
	private boolean bTracking = false;
	// What the map follows: empty for vehicles, a plate for one vehicle, "person" for the phone.
	private String lastmonitorcph = "";
	// True while the vehicle info window should stay open across redraws.
	private boolean mapInfoShow=false;
	
	// One listener handles all the screen's buttons, switching on the view id.
	OnClickListener _OnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			switch( v.getId() ){
			   // Shrinks the radius by 30 with a floor of 30. Examples: 100 becomes 70, and 50
			   // becomes 20 and is raised to 30.
			   case R.id.btnsetZoomIn:
            	   iradius-=30;
            	   if(iradius<=30)iradius=30;
            	   drawaingCircle(currentMarker.getPosition());
            	   break;
            	   
			   // Grows the radius by 30 with a cap of 500. Example: 490 becomes 520 and is lowered
			   // to 500.
			   case R.id.btnsetZoomOut:
            	   iradius+=30;
            	   if(iradius>500)iradius=500;
            	   drawaingCircle(currentMarker.getPosition());
            	   break;
               case R.id.btnCarLocation:
            	   setMapCenter(center);  
					break;
					
               // Toggles edit mode. Turning it on hides the info window, removes the stored fence
               // overlays, shows the radius controls and the save button, and draws the edit
               // circle at the tapped marker. Turning it off hides the controls and removes the
               // edit circle.
               case R.id.btnsetMapCircle:
            	   mapInfoShow=false;
            	   
            	   try {
            		   if(isDrawaingCircle==false){
            			   if(mInfoWindow!=null && mapBaidu!=null)
            			   mapBaidu.hideInfoWindow();
            			   
            			   if(mapBaidu!=null){
            				   // The stored fence is removed while editing, so only the new circle
            				   // is visible.
            				   if(circleHH!=null)circleHH.remove();
            				   if(circleHT!=null)circleHT.remove();
            			   }
            			   
            			   zoomcontrols.setVisibility(View.VISIBLE);
            			   btnSetGeofense2.setVisibility(View.VISIBLE);
            			   isDrawaingCircle=true;
            			   drawaingCircle(currentMarker.getPosition());
            		   }else{
            			   zoomcontrols.setVisibility(View.GONE);
            			   btnSetGeofense2.setVisibility(View.GONE);
            			   isDrawaingCircle=false;
            			   if(mapBaidu!=null && circleCC!=null)circleCC.remove();
            		   }
				} catch (Exception e) {
					e.printStackTrace();
				}
            	   break;
            	   
               // Saving needs edit mode and a tapped marker. Each missing one shows its own toast.
               case R.id.btnSetGeofence2:
            	   
            	    if(isDrawaingCircle==false){
         			   ToastUtil.showToast(getApplicationContext(),"请先在该车当前点画一个圆。");
         			   return;
         		   }
            	   
            	    if(currentMarker==null){
            	    	ToastUtil.showToast(getApplicationContext(),"请选择要设置的车辆。");
                     	   return;
                    }
            	   
            		try {
  					   if(mapBaidu!=null){
  						   mapBaidu.hideInfoWindow();
  					   }
  					} catch (Exception e) {
  						e.printStackTrace();
  					}

            		// Edit mode ends before the request is sent, so later redraws show the stored
            		// fence rather than the edit circle.
            		zoomcontrols.setVisibility(View.GONE);
            		btnSetGeofense2.setVisibility(View.GONE);
            		isDrawaingCircle=false;
            		btnsetMapCircle.setVisibility(View.GONE);

            		/**
           		     * 接口地址     xbd_AreaInfoCreateCircle2
					 * 
					 * 接口参数     userid$ license_plate $ name $ type $ real_x1 $ real_y1 $ center_real_x $ center_rea_y $ radius $ order_by $user_name$ip$appid$
					 **/
						String user_name = ashare.getmUserInfo().getUsername();
						// The name defaults to the vehicle's raw coordinates. The marker's address
						// is used instead unless it is blank.
						String defaultName = "电子围栏("+m_ll.longitude+","+m_ll.latitude+")";
                       	String area_name = StringUtil.getStringFromBundle(currentMarker.getExtraInfo(), "address", defaultName);
                       	if(area_name.trim().length()<=0){
                       		area_name=defaultName;
                       	}
						int userid = ashare.getmUserInfo().getUserid();
						// m_deviceid fills the second field of the request.
						String car_license_plate=m_deviceid;
						int type=2;
						double real_x1 = m_ll.longitude;
						double real_y1 = m_ll.latitude;
						// The centre comes from the marker's map position, while real_x1 and
						// real_y1 come from m_ll.
						double center_real_x = currentMarker.getPosition().longitude;
						double center_real_y = currentMarker.getPosition().latitude;
						int radius = iradius;
						int order_by=3;
						new LoadGeofenceCreateTask().execute("xbd_AreaInfoCreateCircle2",
								userid+"$"+car_license_plate+"$"+area_name+"$"+type+"$"+real_x1+"$"+real_y1
								+"$"+center_real_x+"$"+center_real_y+"$"+radius+"$"+order_by+"$"+user_name+"$127.0.0.1$android");
            	  break;
            	   
               // Makes the map follow the phone, and disables the button until message 3 finishes.
               case R.id.btnPersonLocation:
            	   lastmonitorcph="person";
            	   btnPersonLocation.setEnabled(false);
            	   handler.sendEmptyMessage(3);   
                   break;
                   
               case R.id.btTopReturn:
     			  finish();
     			  break;
     			  
               // Opens the device chooser. The selection made there is applied in onResume when
               // this screen returns.
               case R.id.btTopRight:
     			  Intent intent = new Intent(TrackingViewActivity.this,
    					DeviceChooseViewActivity.class);
    			  startActivity(intent);
    			  // The zoom is reset to 16 for the next recentre.
    			  zoomlevel=16;
     			  break;
     			  
               // Needs both a phone fix for the origin and a tapped marker for the destination.
               // Each missing one shows its own toast.
               case R.id.btnsetMapNavi:
            	  try {
            		  if(locationperson==null){
            			   ToastUtil.showToast(getApplicationContext(),"请先打开左下角的手机定位功能");
                           return;
            		  }
            		  
            		  if(currentMarker==null){
                     	   ToastUtil.showToast(getApplicationContext(),"请先选择要导航到的车辆位置");
                           return;
                      }
            		  
            		  LatLng destLatLng = currentMarker.getPosition();
            		  
					  // Intent.getIntent parses an intent: URI with latlng origin and destination,
					  // driving mode, the bdapp scheme and the map app's package. A parse failure
					  // is caught below as URISyntaxException.
					  Intent intent2 = Intent.getIntent("intent://map/direction?"
				                  +"origin=latlng:"+locationperson.getLatitude()+","+locationperson.getLongitude()+"|name:我的位置"   //起点
				                  +"&destination=latlng:"+destLatLng.latitude+","+destLatLng.longitude+"|name:目的地" //终点
				                  +"&mode=driving"          //导航路线方式
				                  +"&referer=Autohome|GasStation#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
					  // The Baidu Maps app is looked up in the package manager. If it is absent,
					  // only a toast is shown.
					  if(isInstallByread("com.baidu.BaiduMap")){
						  startActivity(intent2);
					      Log.e("GasStation", "百度地图客户端已经安装") ;
					  }else{
						  ToastUtil.showToast(getApplicationContext(),"很抱歉，如要使用该功能，请先安装百度地图客户端");
					      Log.e("GasStation", "没有安装百度地图客户端") ;
					  }
				} catch (URISyntaxException e) {
					e.printStackTrace();
				} finally{
					
				}
					break;
               // Switches between satellite and normal maps, first fetching the map if it is
               // missing.
               case R.id.btnsetMapType:
					try {
						if(mapBaidu==null && mMapView!=null){
							mapBaidu = mMapView.getMap();
						}
						
            		  if(mapBaidu==null || mMapView==null)return;
            		  
            		  // The button background shows the type the next press switches to.
            		  if(mapBaidu.getMapType()!=BaiduMap.MAP_TYPE_SATELLITE){
            			  mapBaidu.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
            			  btnSetMapType.setBackgroundResource(R.drawable.maptypenormal);
            		  }else{
            			  mapBaidu.setMapType(BaiduMap.MAP_TYPE_NORMAL);
            			  btnSetMapType.setBackgroundResource(R.drawable.maptypesatellite);
            		  }
            		  } catch (Exception e) {
  						e.printStackTrace();
  					}
					break;
			}
			
		}
	};
	
	
	// Posts one tracking request. Each row of a good reply updates the shared device list, and the
	// map is then redrawn.
	class LoadDeviceTrackDataTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			// Set on the worker thread, and cleared in onPostExecute when the request ends, a
			// failed one (null) too, so the next poll is sent.
			btaskrun = true;
			return HttpWebServicesPost.GetFromWsData(params[0],params[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			btaskrun = false;

			// A null result is skipped without a toast; the next timer run tries again.
			if (result == null) {
				return;
			}
			Log.i("LoadDeviceTrackDataTask", result);

			// A reply without DeviceTrackingViewGet is ignored, with no redraw.
			if (!result.contains("DeviceTrackingViewGet"))
				return;

			JSONArray jsonarray = null;
			JSONObject jsonobject = null;
			if (result.contains("{") && result.contains("}")) {
				try {
					jsonobject = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String errmsg = "";
				try {
					errmsg = jsonobject.getString("errmsg");
				} catch (Exception e) {
					// A reply that did not parse (jsonobject null) or lacks errmsg is an error.
					e.printStackTrace();
					errmsg = e.toString();
				} finally {
					if (errmsg.length() == 0) {
						int total = 0;
						try {
							total = jsonobject.getInt("total");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// A total of 0 updates no device, but the redraw below still runs.
						if (total > 0) {
							try {
								jsonarray = jsonobject.getJSONArray("rows");

								for (int i = 0; i < jsonarray.length(); ++i) {
									JSONObject jsonar_i = jsonarray
											.getJSONObject(i);
									// Every field is read as a string and parsed. A missing key or
									// a non-number throws and ends the loop.
									int did = Integer.parseInt(jsonar_i
											.getString("deviceid"));
	
									TrackingInfo sNewCurrInfo = new TrackingInfo();
									sNewCurrInfo.setLocation_time(jsonar_i
											.getString("location_time"));
	
									double coord = Double.parseDouble(jsonar_i
											.getString("real_x"));
									sNewCurrInfo
											.setReal_x(coord);
	
									coord = Double.parseDouble(jsonar_i
											.getString("real_y"));
									sNewCurrInfo
											.setReal_y(coord);
	
									coord = Double.parseDouble(jsonar_i
											.getString("def_x"));
									sNewCurrInfo
											.setDef_x(coord);
	
									coord = Double.parseDouble(jsonar_i
											.getString("def_y"));
									sNewCurrInfo
											.setDef_y(coord);
	
									int speed = Integer.parseInt(jsonar_i
											.getString("speed"));
									sNewCurrInfo
											.setSpeed(speed);
	
									// The direction is read from the key "dirction".
									int direction = Integer.parseInt(jsonar_i
											.getString("dirction"));
									sNewCurrInfo
											.setDirection(direction);
	
									sNewCurrInfo.setStatus(jsonar_i.getString("status"));
									
									// Only "1" counts as online.
									boolean is_online = Integer.parseInt(jsonar_i
											.getString("is_online"))==1;
									sNewCurrInfo
											.setOnline(is_online);
	
									String address = jsonar_i.getString("location");
									sNewCurrInfo.setLocation(address);
	
									// Rows whose deviceid matches no device change nothing.
									setTrackingData(did,sNewCurrInfo);
								}
							} catch (JSONException | NumberFormatException e) {
								// Rows before a failing row stay applied.
								e.printStackTrace();
							} finally {
							}
						}
					}
					// Runs inside the finally block, so any reply containing braces triggers a
					// redraw, even one with an error message.
					initDeviceLocation();
				}

			} else {
				return;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	
	//查询电子围栏信息
	class LoadGeofenceGetDataTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			return HttpWebServicesPost.GetFromWsData(params[0],
					params[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// A null result is shown as a network error toast.
			if (result == null) {
				ToastUtil.showErrorToast(getApplicationContext(),
						getApplicationContext().getString(R.string.errorstate)
								+ " : "
								+ getApplicationContext().getString(
										R.string.networderror));
				return;
			}
			Log.i("LoadGeofenceCreateTask", result);

			// A reply without DeviceAreaInfoViewGet is ignored, and the previous ciInfo is kept.
			if (!result.contains("DeviceAreaInfoViewGet"))
				return;

			JSONArray jsonarray = null;
			JSONObject jsonobject = null;
			if (result.contains("{") && result.contains("}")) {
				// ciInfo is reset before parsing, so a vehicle without a fence does not keep the
				// previous vehicle's fence.
				ciInfo=null;
				try {
					jsonobject = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String errmsg = null;
				try {
					errmsg = jsonobject.getString("errmsg");
				} catch (Exception e) {
					// A reply that did not parse (jsonobject null) or lacks errmsg is an error.
					e.printStackTrace();
					errmsg = e.toString();
				} finally {
					if (errmsg.length() == 0) {
						int total = 0;
						try {
							total = jsonobject.getInt("total");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (total > 0) {
							try {
								jsonarray = jsonobject.getJSONArray("rows");
								
								// Each row replaces ciInfo, so the last row is the one kept and
								// drawn.
								for (int i = 0; i < jsonarray.length(); ++i) {
									JSONObject jsonar_i = jsonarray
											.getJSONObject(i);
									
									CircleInfo ci= new CircleInfo();
									ci.setAreaid(Integer.parseInt(jsonar_i.getString("areaid")));
									ci.setAreaname(jsonar_i.getString("name"));
									ci.setReal_x(Double.parseDouble(jsonar_i.getString("center_real_x")));
									ci.setReal_y(Double.parseDouble(jsonar_i.getString("center_real_y")));
									ci.setDef_x(Double.parseDouble(jsonar_i.getString("center_def_x")));
									ci.setDef_y(Double.parseDouble(jsonar_i.getString("center_def_y")));
									// The radius is read from the key "center_ridaus".
									ci.setRadius(Double.parseDouble(jsonar_i.getString("center_ridaus")));
									
									ciInfo=ci;   
								}
								
							    // Drawn only when total is above 0. While a circle is being
							    // edited, drawaingCircle2 hides the fence instead.
							    drawaingCircle2();
								
							} catch (JSONException e) {
								e.printStackTrace();
							} finally {
							}
						}
					}
				}

			} else {
				return;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	// circleHH is the stored fence circle, circleHT its text label, and circleCC the circle being
	// edited.
	Overlay circleHH,circleCC,circleHT;
	// Fence of the vehicle whose info window was opened last, or null.
	CircleInfo ciInfo;
	//创建电子围栏
	class LoadGeofenceCreateTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			return HttpWebServicesPost.GetFromWsData(params[0],
					params[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// An empty errmsg counts as success and shows a toast; any other errmsg is shown as an
			// error. The map and ciInfo are not changed here.
			if (result == null) {
				ToastUtil.showErrorToast(getApplicationContext(),
						getApplicationContext().getString(R.string.errorstate)
								+ " : "
								+ getApplicationContext().getString(
										R.string.networderror));
				return;
			}
			Log.i("LoadGeofenceCreateTask", result);

			JSONObject jsonobject = null;
			if (result.contains("{") && result.contains("}")) {
				try {
					jsonobject = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String errmsg = null;
				try {
					errmsg = jsonobject.getString("errmsg");
				} catch (Exception e) {
					// A reply that did not parse (jsonobject null) or lacks errmsg is an error.
					e.printStackTrace();
					errmsg = e.toString();
				} finally {
					// The value of total is read, but the success toast does not depend on it.
					if (errmsg.length() == 0) {
						try {
							jsonobject.getInt("total");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						ToastUtil.showToast(getApplicationContext(),
								"设置电子围栏成功");
					} else {
						ToastUtil.showErrorToast(TrackingViewActivity.this,
								errmsg);
					}
				}

			} else {
				return;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	

	// Replaces the one edit circle at the given point with the current radius, and shows the
	// radius as text, for example "100米".
	private void drawaingCircle(LatLng p){
		try {
			OverlayOptions ooCircle = new CircleOptions().center(p)
				    .stroke(new Stroke(3, 0xAA29A5FF))
				    .fillColor(0xAAE6E6E6)
				    .radius(iradius);
			
				txtRiadus.setText(iradius+"米");
			
				if(mapBaidu!=null){
					// Removing the old overlay first keeps a single edit circle on the map.
					if(circleCC!=null)circleCC.remove();
					circleCC = mapBaidu.addOverlay(ooCircle);
				}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			
		}
		
	}
	
	// Draws the stored fence at its def coordinates, with a label showing the name and radius.
	// Example: a radius of 150.0 draws a 150 m circle labelled "<name> 150.0米".
	private void drawaingCircle2(){
		try {
			
			// While a circle is being edited, the stored fence is removed instead of drawn.
			if(isDrawaingCircle){
				if(circleHH!=null)circleHH.remove();
				if(circleHT!=null)circleHT.remove();
				return;
			}
			
			if(ciInfo==null)return;
			
			// The radius is cast to int for the circle, so 150.7 draws 150 m while the label keeps
			// 150.7.
			OverlayOptions ooCircle = new CircleOptions().center(new LatLng(ciInfo.getDef_y(),ciInfo.getDef_x()))
				    .stroke(new Stroke(3, 0xAA29A5FF))
				    .fillColor(0xAAE6E6E6)
				    .radius((int)ciInfo.getRadius());
			
				
			
				if(mapBaidu!=null){
					if(circleHH!=null)circleHH.remove();
					circleHH = mapBaidu.addOverlay(ooCircle);
				
				    // The label sits at the fence centre, and it replaces any earlier label.
				    OverlayOptions ooText = new TextOptions().fontSize(24)
						    .fontColor(0xAA29A5FF)
						    .text(ciInfo.getAreaname()+" "+ciInfo.getRadius()+"米")
						    .rotate(0).fontSize(20)
						    .position(new LatLng(ciInfo.getDef_y(),ciInfo.getDef_x()));
				
				    if(circleHT!=null)circleHT.remove();
				    circleHT = mapBaidu.addOverlay(ooText);
					
				}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			
		}
		
	}
	
	
	//删除电子围栏
	class LoadDeleteGeofenceTask extends AsyncTask<String, Integer, String> {

		/**
		 * Deletes the fence and checks the reply's result field. "1" means deleted; a missing
		 * field falls back to "-1" and counts as a failure.
		 */
		@Override
		protected String doInBackground(String... params) {
			return HttpWebServicesPost.GetFromWsData(params[0],
					params[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result == null) {
				ToastUtil.showErrorToast(getApplicationContext(),
						getApplicationContext().getString(R.string.errorstate)
								+ " : "
								+ getApplicationContext().getString(
										R.string.networderror));
				return;
			}
			Log.i("LoadDeleteGeofenceTask", result);

			JSONObject jsonobject = null;
			if (result.contains("{") && result.contains("}")) {
				try {
					jsonobject = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String errmsg = null;
				try {
					errmsg = jsonobject.getString("errmsg");
				} catch (Exception e) {
					// A reply that did not parse (jsonobject null) or lacks errmsg is an error.
					e.printStackTrace();
					errmsg = e.toString();
				} finally {
					if (errmsg.length() == 0) {
						
						// The default "-1" is kept when the reply has no result field.
						String sstate = "-1";
						try {
							sstate = jsonobject.getString("result");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						try {
							// A failed delete leaves ciInfo and the drawn fence in place.
							if(sstate.equals("1")){
								// The cached fence is dropped only once the server has deleted it.
								ciInfo=null;
								if(mapBaidu!=null){
									if(circleHH!=null)circleHH.remove();
									if(circleHT!=null)circleHT.remove();
									
								}
								ToastUtil.showToast(getApplicationContext(), "删除电子围栏成功");
							}else{
								ToastUtil.showToast(getApplicationContext(), "删除电子围栏失败");
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						} finally{

						}
					} else {
						ToastUtil.showErrorToast(TrackingViewActivity.this, errmsg);
					}
				}

			} else {
				return;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	
	// Fallback listener registered only while GPS reports out of service. Each fix updates the
	// person marker.
	private class NetworkLocationListener implements LocationListener {
		 
	    public void onLocationChanged(Location location) {
	        Log.d(DEBUG_TAG, "2>>>onLocationChanged()(" + location.getLongitude() + ","
	                + location.getLatitude() + ")");
	        locationperson=location;
	        updateToPersonLocation(locationperson);
	    }
	 
	    public void onProviderDisabled(String provider) {
	        Log.w(DEBUG_TAG, "2>>>provider disabled: " + provider);
	        
	        // updateToPersonLocation does nothing for null, so the last person marker stays on the
	        // map.
	        updateToPersonLocation(null);
	        
	    }
	 
	    public void onProviderEnabled(String provider) {
	        Log.w(DEBUG_TAG, "2>>>provider enabled: " + provider);
	    }
	 
	    public void onStatusChanged(String provider, int status, Bundle extras) {
	        Log.w(DEBUG_TAG, "2>>>provider status changed: " + provider);
	    }
	}
	
	
	// Main listener registered by message 3. Its first fix removes the network fallback, and an
	// out-of-service status registers the fallback again.
	private class GPSLocationListener implements LocationListener {
		
		/**
		 * True once the network listener has been removed after the last fallback registration.
		 * This keeps each registration to a single removal.
		 */
		private boolean isRemove = false;
		 
	    public void onLocationChanged(Location location) {
	        Log.e(DEBUG_TAG, "onLocationChanged()(" + location.getLongitude() + ","
	                + location.getLatitude() + ")");
	        locationperson=location;
	        updateToPersonLocation(locationperson); 
	        
	        // The network fallback is removed on the first GPS fix after it was registered.
	        if(location!=null){
		        if(!isRemove){
		              locManager.removeUpdates(locationListener2);
		              isRemove  = true;
		        }
			}
	    }
	 
	    public void onProviderDisabled(String provider) {
	        Log.w(DEBUG_TAG, "1>>>provider disabled: " + provider);
	        updateToPersonLocation(null);
	    }
	 
	    public void onProviderEnabled(String provider) {
	        Log.w(DEBUG_TAG, "1>>>provider enabled: " + provider);
	    }
	 
	    public void onStatusChanged(String provider, int status, Bundle extras) {
	        Log.w(DEBUG_TAG, "1>>>provider status changed: " + provider);
	        // Only OUT_OF_SERVICE starts the fallback; other statuses are just logged.
	        if (status == LocationProvider.OUT_OF_SERVICE ) {
	            if (ActivityCompat.checkSelfPermission(TrackingViewActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(TrackingViewActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	           	ToastUtil.showToast(TrackingViewActivity.this, "定位功能被禁止");
	           	return;
	            }
	            // A minimum time and distance of 0 request every network update until the next GPS
	            // fix removes the listener.
	            locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,locationListener2);
	            isRemove  = false;
	        }
	    }
	}
	
}
