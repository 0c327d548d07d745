/*
 * Shows a tracked device's past positions on a Baidu map and replays them. A time range comes from
 * a preset dialog or from the date and time buttons, and it is sent to a web service one page at a
 * time. Each reply's rows are appended to mHistoryDatas, and a page of 30 or more rows starts the
 * next request from the last location time received. After a shorter page, the whole list is drawn
 * as a blue line with start and end markers, plus a tracking marker at the first point. Playback
 * runs a Timer that advances playIndex every 500 ms and moves that marker, while view updates go
 * through the main-thread handler's numbered messages.
 */
package com.mivirex.sdxbd;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.SupportMapFragment;
import com.baidu.mapapi.model.LatLng;
import com.bugtags.library.Bugtags;
import com.mivirex.sdxbd.Unit.StringUtil;
import com.mivirex.sdxbd.Unit.ToastUtil;
import com.mivirex.sdxbd.db.DeviceInfo;
import com.mivirex.sdxbd.db.HistoryInfo;
import com.mivirex.sdxbd.db.HttpWebServicesPost;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is shared between the click listener, the handler, the load task and the playback timer's
 * own thread. The timer reads mHistoryDatas, playIndex and the tracking marker while the UI thread
 * may clear or redraw them.
 */
@SuppressLint("SimpleDateFormat")
public class HistoryViewActivity extends FragmentActivity {

	private ImageButton btnSetMapType,btnsetAccLog;
	private MapView mMapView;
	/**
	 * Zoom used whenever the map is re-centred. It is refreshed from the map's current status
	 * before each move, so a zoom the user sets survives playback.
	 */
	private float zoomlevel=16;
	private RelativeLayout lvTopicLayout;
	private TextView lblLocatinTime,lblSpeed,preBar;
	private Button btnHistoryPlay,btnHistoryPause,btnHistoryStop,btnFind,btTopRight,btnDate,btnStarTime,btnEndTime;
	private View btnTopReturn;
	private RelativeLayout layfind,layPlay;
	private ProgressBar proE;
	private BaiduMap mapBaidu;
	private boolean mapOpen;
	private Location locationperson;
	private String bestProvider;
	private LocationManager locManager;
	private InfoWindow  mInfoWindow ;
	private SupportMapFragment mapBaiduFra;
	private String mdeviceid;
	private Timer timer;
	private TimerTask timertask;
	private AppShare ashare;
	/**
	 * playStatus is 1 after a pause and 0 after a stop, a new search or the end of playback. Only
	 * 1 lets Play continue from the saved playIndex.
	 */
	private int playIndex,playStatus;
	private DeviceInfo mdeviceInfo;
    /**
     * Written by the timer thread in updateCenter and shown by handler message 4, which sets the
     * labels on the UI thread.
     */
    private	String lastLocationTime;
    private	int lastSpeed;
    /**
     * Starts as a fixed point and becomes the first point of the drawn track.
     */
    private LatLng center;
    private RelativeLayout rltLoading;
      	/**
      	 * Ids for the managed dialogs opened with showDialog.
      	 */
      	static final int DATE_DIALOG_ID = 1;  
      	static final int TIME_DIALOG_ID01 = 2;  
      	static final int TIME_DIALOG_ID02 = 3;  
  	    /**
  	     * Last picked date and time. mMonth is zero-based, as Calendar gives it.
  	     */
  	    private int          mYear;  
  	    private int          mMonth;  
  	    private int          mDay;  
      	private int          mHour;  
      	private int          mMinute;
		private int mSecond;  
      	/**
      	 * Records which time button opened the shared time dialog, so the listener knows which
      	 * button to fill.
      	 */
      	private int currentTIME_DIALOG_ID = 0;
      	/**
      	 * Every row of every page of the current search, in the order received; index 0 is the
      	 * track start.
      	 */
      	private ArrayList<HistoryInfo> mHistoryDatas;
      	/**
      	 * Icons for the tracking marker (car or motor, by device type) and for the start and end
      	 * markers.
      	 */
      	BitmapDescriptor bdCarOnline = BitmapDescriptorFactory.fromResource(R.drawable.nui0045);
    	BitmapDescriptor bdStart = BitmapDescriptorFactory.fromResource(R.drawable.nui0080);
    	BitmapDescriptor bdEnd = BitmapDescriptorFactory.fromResource(R.drawable.nui0081);
    	BitmapDescriptor bdMtoOnline = BitmapDescriptorFactory.fromResource(R.drawable.motor_r0);
     	private ProgressDialog dialog;  
    	/**
    	 * Search bounds in the form date, space, time, passed to the service as they are.
    	 */
    	String mStartTime="";
        String mEndTime="";
    	 private Marker  mTrackingMarkers, mTrackingMarkerStart,mTrackingMarkerEnd;
	View.OnClickListener _OnClickListener = new View.OnClickListener() {  
        public void onClick(View v) {  
         	  switch  (v.getId()) {  
         	    // Playback is stopped before finishing, so the timer thread no longer moves the
         	    // marker or the map.
         	    case  R.id.btTopReturn:  
         	    	stopHistory();
 	        		onPause();
         	    	HistoryViewActivity.this.finish();
         	    	break;  
         	    case  R.id.btTopRight:  
         	    	showDialogMessage(HistoryViewActivity.this);  
         	    	break;  
         	    case  R.id.btnDate:  
         	    	showDialog(DATE_DIALOG_ID);   //显示日期对话框 
         	    	break;  	  
         	    case  R.id.btnStaTime:  
        	    	currentTIME_DIALOG_ID = TIME_DIALOG_ID01;
         	    	showDialog(TIME_DIALOG_ID01);   //显示时间对话框
         	    	break;  	  
         	    case  R.id.btnEndTime:  
        	    	currentTIME_DIALOG_ID = TIME_DIALOG_ID02;
         	    	showDialog(TIME_DIALOG_ID02); //显示时间对话框
         	    	break; 
         	    case R.id.btnsetMapType:
    					// Toggles between satellite and normal. The button then shows the icon of
    					// the type the next tap switches to.
    					if (mapBaiduFra==null) return;  			
    					if (mapBaiduFra.getMapView().getMap().getMapType()!= BaiduMap.MAP_TYPE_SATELLITE)
    					{
    						mapBaiduFra.getMapView().getMap().setMapType(BaiduMap.MAP_TYPE_SATELLITE);
    						btnSetMapType.setBackgroundResource(R.drawable.maptypenormal);
    					}
    					else
    					{
    						mapBaiduFra.getMapView().getMap().setMapType(BaiduMap.MAP_TYPE_NORMAL);
    						btnSetMapType.setBackgroundResource(R.drawable.maptypesatellite); 					
    					}
         	    	break;       	    	         		 
         	    case R.id.btnsetAccLog:  
     	    		// The device id is wrapped in a Bundle under the key deviceid, the same form
     	    		// in which onResume reads this activity's own id.
     	    		Intent intent = new Intent(HistoryViewActivity.this, ReportAccRecordActivity.class);
     	    	   	Bundle bundle = new Bundle();
     	    	   	bundle.putString("deviceid", mdeviceid);
     	    		intent.putExtra("deviceid", bundle);
     	    		startActivity(intent);
    		    	break;           	    	         		
         	    case R.id.btnFind:  
 		    	    // The date button text, a space and each time button text form the range, e.g.
 		    	    // yyyy-MM-dd then a space then the start button's hour:minute:second text.
 		    	    mStartTime =btnDate.getText().toString().trim()+" "+btnStarTime.getText().toString().trim();
 		    	    mEndTime=btnDate.getText().toString().trim()+" "+btnEndTime.getText().toString().trim();
 		    	    btnFind.setEnabled(false);
 		    	   lastStartTime2="";
 		    		// The list is cleared before the request because pages are appended to it one
 		    		// after another. A running playback is stopped first, as its timer reads the list.
 		    		playStatus=0;
 		    		btnHistoryPlay.setEnabled(true);
 		    		stopHistory();
 		    		mHistoryDatas.clear();
					layPlay.setVisibility(View.GONE);
 		    	   // Message 5 sends the first page request. Because lastStartTime2 was just
 		    	   // reset, that request starts at mStartTime.
 		    	   handler.sendEmptyMessage(5);
 		    	   layfind.setVisibility(View.GONE);
 		    	   rltLoading.setVisibility(View.VISIBLE);  
        	        break;          	    	         	    	
         	    case R.id.btnHistoryPlay:  
         	    	 btnHistoryPlay.setEnabled(false); 
	         	    // After a pause (playStatus 1) play continues at the saved index; after a stop
	         	    // or a finished run it restarts at 0.
	         	    if (playStatus!=1)
	         	    {
	         	    	playIndex=0;
	         	    }
	         	    playHistory(); 
	         	    lvTopicLayout.setVisibility(View.VISIBLE);
	       	    	break;  	  
         	    case R.id.btnHistoryPause:    
         	    	// A pause keeps playIndex and marks playStatus 1, so the next Play resumes
         	    	// where the marker stopped.
         	    	playStatus=1;
         	    	btnHistoryPlay.setEnabled(true); 
         	    	stopHistory();
         	    	break;  
         	    case R.id.btnHistoryStop:  
         	    	playStatus=0;
         	    	btnHistoryPlay.setEnabled(true); 
         	    	stopHistory();
         	    	break;        	    	         	    	
         	  }  
        }
    };    
    
      
    /**
     * Binds every view and hides the search, play, topic and loading panels. It then seeds the
     * date and time fields with the current moment and posts message 1, so the map fragment is
     * built by the handler.
     */
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_view);
           ashare=(AppShare)getApplicationContext();
           center=new LatLng(22.00134321, 114.0042314231); 
           mHistoryDatas=new ArrayList<HistoryInfo>();
           
		   btnTopReturn=(Button)findViewById(R.id.btTopReturn);
		   btnTopReturn.setOnClickListener(_OnClickListener);
		   btTopRight=(Button)findViewById(R.id.btTopRight);
		   btTopRight.setOnClickListener(_OnClickListener);
		   
           
		   btnSetMapType=(ImageButton)findViewById(R.id.btnsetMapType);
		   btnSetMapType.setOnClickListener(_OnClickListener);
		   
		   btnsetAccLog =(ImageButton)findViewById(R.id.btnsetAccLog);
		   btnsetAccLog.setOnClickListener(_OnClickListener);
		   
		   
		   layfind=(RelativeLayout)findViewById(R.id.lay_find);
	        layfind.setVisibility(View.GONE);
	        layPlay=(RelativeLayout)findViewById(R.id.lay_play);
            layPlay.setVisibility(View.GONE);
            proE=(ProgressBar)findViewById(R.id.proEnnn);
            proE.setMax(100);
            proE.setProgress(0);
            
            btnFind=(Button)findViewById(R.id.btnFind);
            btnFind.setOnClickListener(_OnClickListener);
            
	        
		   btnDate=(Button)findViewById(R.id.btnDate); 
		   btnStarTime=(Button)findViewById(R.id.btnStaTime);
		   btnEndTime=(Button)findViewById(R.id.btnEndTime);
		   btnDate.setOnClickListener(_OnClickListener);
		   btnStarTime.setOnClickListener(_OnClickListener);
		   btnEndTime.setOnClickListener(_OnClickListener);
           

		   preBar=(TextView)findViewById(R.id.preEnter);
                		
			btnHistoryPlay=(Button)findViewById(R.id.btnHistoryPlay); 
			btnHistoryPause=(Button)findViewById(R.id.btnHistoryPause);
			btnHistoryStop=(Button)findViewById(R.id.btnHistoryStop);
			btnHistoryPlay.setOnClickListener(_OnClickListener);
			btnHistoryPause.setOnClickListener(_OnClickListener);
			btnHistoryStop.setOnClickListener(_OnClickListener);
	        lvTopicLayout=(RelativeLayout)findViewById(R.id.lvTopicLayout); 
	        lvTopicLayout.setVisibility(View.GONE);
	        
	        lblLocatinTime =(TextView)findViewById(R.id.lblLocatinTime); 
	        lblSpeed=(TextView)findViewById(R.id.lblSpeed); 
	         

	        rltLoading =(RelativeLayout)findViewById(R.id.rltLoading);
	        rltLoading.setVisibility(View.GONE);

			// Seconds are read only here. The time picker sets only hour and minute, so both time
			// buttons always carry this second value.
			Calendar c = Calendar.getInstance();  
	         mYear = c.get(Calendar.YEAR);  
	         mMonth = c.get(Calendar.MONTH);  
	         mDay = c.get(Calendar.DAY_OF_MONTH);  
	         mHour = c.get(Calendar.HOUR_OF_DAY);     
	         mMinute = c.get(Calendar.MINUTE);     
	         mSecond = c.get(Calendar.SECOND);     

			 //设置显shi和第一次打开时候的位置
          handler.sendEmptyMessage(1);
          
          updateDisplay();
	}

    
	   /**
	    * The repeating task is scheduled only when none exists, so a second Play press does not
	    * double the speed. Ticks run on the Timer's thread, first after 10 ms and then every 500
	    * ms.
	    */
	   private void playHistory() {
			if (timer == null) {
				timer = new Timer();
			}
			if (timertask == null) {
				timertask = new TimerTask() {
					@Override
					public void run() {
						// The increment comes before the move. After a restart, the first tick
						// therefore shows point 1, while point 0 already holds the tracking marker
						// from updateDeviceFirstLocation.
						playIndex=playIndex+1;
						updateCenter();
					}
				};
				timer.schedule(timertask, 10, 500);
			}
			lvTopicLayout.setVisibility(View.VISIBLE);
		}  
	   
	   /**
	    * Cancels and drops both task and timer, so playHistory builds fresh ones; a cancelled
	    * Timer cannot be scheduled again. playIndex is left alone, which is what lets a pause
	    * resume.
	    */
	   private void stopHistory() {		
			if (timertask != null) {
				timertask.cancel();
			}
			if (timer != null) {
				timer.cancel();
			}
			timertask = null; 
			timer = null; 
			lvTopicLayout.setVisibility(View.GONE);			
	   }
	   
	   
	   /**
	    * Runs on the timer thread. Past the last point it sends message 2 to end playback.
	    * Otherwise it sends message 3 for progress, moves and rotates the tracking marker, stores
	    * time and speed for message 4 and re-centres the map. Any exception is swallowed and that
	    * tick is lost.
	    */
	   private void updateCenter()
	   {
		   try 
		   { 
			   if (playIndex>=mHistoryDatas.size())
			   {
				   handler.sendEmptyMessage(2);
				   return;
			   }  
			   // With no map yet nothing moves, though playIndex keeps advancing on each tick.
			   if (mapBaidu==null ) return; 
			   if (mapBaidu!=null)
			   {
				   zoomlevel = mapBaidu.getMapStatus().zoom; 
			   }
			   handler.sendEmptyMessage(3);
			   HistoryInfo hinfo = mHistoryDatas.get(playIndex);
			   // LatLng takes latitude first, so def_y is the latitude and def_x the longitude.
			   // The same order is used in updateDeviceFirstLocation.
			   LatLng pp = new LatLng(hinfo.getDef_y(), hinfo.getDef_x());
			   mTrackingMarkers.setPosition(pp);
			   mTrackingMarkers.setTitle(hinfo.getLocation_time());
			   // A direction of 90 gives a rotation of 270; 0 gives 360.
			   mTrackingMarkers.setRotate(360-hinfo.getDirection());
			   
			   lastLocationTime=hinfo.getLocation_time();
			   lastSpeed=hinfo.getSpeed();
			   handler.sendEmptyMessage(4);
			   setMapCenter(pp);
		   } catch (Exception e) {
	   		}finally {
	        } 		    	
	   }
	    
/**
 * Created on the main thread, so messages sent from the timer thread are handled there. Codes: 1
 * builds the map, 2 ends playback, 3 updates progress, 4 fills the time and speed labels, 5 sends
 * a history request.
 */
@SuppressLint("HandlerLeak")
private Handler handler = new Handler() {  
@Override  
public void handleMessage(Message msg) {  	
		  LoadDeviceHistoryDataTask  taskLoadHistory;
		  
		  switch(msg.what)
		  {
		      case 1:  //初始化局部放大
		    	  		try
		    	  		{
			    			initProvider(); //启用GPS，或者Network
			    			openGPS();
			    			// The first camera looks at a fixed point at zoom 16, tilted by -20.
			    			// setMapCenter then moves it to center.
			    			BaiduMapOptions bOp = new BaiduMapOptions();
							MapStatus ms = new MapStatus.Builder()
							        .overlook(-20)
							        .target(new LatLng(19.170773, 109.781394))
							        .zoom(zoomlevel)
							        .build();
							bOp.mapStatus(ms);	
							bOp.compassEnabled(true); //设置指南针可见
							bOp.zoomControlsEnabled(false); //设置默认缩放控件不可见
			    		
				  			mapBaiduFra = SupportMapFragment.newInstance(bOp);
				  			// If the fragment's map view is not available yet, mMapView and
				  			// mapBaidu stay null here, and updateDeviceFirstLocation looks them up
				  			// again before drawing.
				  			if (mMapView==null) mMapView=mapBaiduFra.getMapView();
							if (mapBaidu==null && mMapView!=null) mapBaidu=mMapView.getMap(); 
							getSupportFragmentManager().beginTransaction().add(R.id.mapBaidu, mapBaiduFra,"baidumap_fragment_history")
							.commit();
			    		    			
							mapOpen=true;
							setMapCenter(center);
							
		    	  		}
		    	  		catch(Exception ex)
		    	  		{
		    	  		}
		    	  		break;
		     case 2:
		        	// Does the same cleanup as stopHistory, but the time and speed panel stays
		        	// visible and progress is forced to 100.
		        	btnHistoryPlay.setEnabled(true); 
	         		proE.setProgress(100);
	         		playStatus=0;
		    		if (timertask != null) {
						timertask.cancel();
					}
					if (timer != null) {
						timer.cancel();
					}
					timertask = null; 
					timer = null; 
					break;  
		      case 3:
		    			 // The size check guards the division. For example, playIndex 15 of 60
		    			 // points gives 25.
		    			 if (mHistoryDatas.size()==0) return;
		            	  int ss=playIndex*100/mHistoryDatas.size();
	        			  proE.setProgress(ss);
			    		break;
		      case 4:
		    	  		lblLocatinTime.setText(lastLocationTime);
	        			lblSpeed.setText(lastSpeed+"");
			    		break;	
		      case 5:
	        			taskLoadHistory = new LoadDeviceHistoryDataTask();
	        			// The request starts at lastStartTime2, the last location time of the
	        			// previous page. When it is the empty literal set before each new search,
	        			// mStartTime is used instead.
	        			String str1=lastStartTime2;
	        			if (lastStartTime2=="") str1=mStartTime;
	        			String str2=mEndTime;
	        			 
	        			Log.i("handleMessage>>>>>>",str1+"    "+str2);
	        			// The parameter joins device id, start and end with '$'.
	        			taskLoadHistory.execute("xbd_DeviceInfoGetHistory", mdeviceid+"$"+str1+"$"+str2);
		    	    	break;
		      default:  
		    		break;
		  }
		  }  
	};
	//显示设置对话框
	int sindex=0;	
	/**
	 * The dialog offers preset ranges. sindex is a field, so the dialog reopens with the last
	 * choice checked. A radio tap only records the index; the search itself runs from the positive
	 * button.
	 */
	private void showDialogMessage(Context activity)    {
		AlertDialog.Builder abuilder = new AlertDialog.Builder(activity);
		abuilder.setTitle("请选择时间点");
		final CharSequence[] names = { "今天", "昨天", "前一小时", "前三小时","自定义时间段" }; 
		abuilder.setSingleChoiceItems(names, sindex, new DialogInterface.OnClickListener() { 
			@Override 
			public void onClick(DialogInterface dialog, int which) { 			
				sindex=which;
			}			
		});
	
		abuilder.setPositiveButton("查找", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				layfind.setVisibility(View.GONE);
				// 0 is today from 00:00:01 to 23:59:59, 1 is yesterday likewise, 2 and 3 are the
				// last one or three hours up to now, and 4 opens the custom panel without
				// searching.
				if (sindex==0){    	
					// getStringDate's pattern already ends in a space, so the time follows it
					// directly.
					mStartTime=getStringDate(0)+"00:00:01";
	  				mEndTime=getStringDate(0)+"23:59:59";
				}
				else if (sindex==1){    	
					mStartTime=getStringDate(-1)+"00:00:01";
					mEndTime=getStringDate(-1)+"23:59:59";
				}else if (sindex==2){   
					mStartTime=getStringDateTime(-1);
	  				mEndTime=getStringDateTime(0);
				}else if (sindex==3){    
					mStartTime=getStringDateTime(-3);
	  				mEndTime=getStringDateTime(0); 
				}else if (sindex==4){  
 	    	    	layfind.setVisibility(View.VISIBLE); 
 	    	    	return;
				} 
				lastStartTime2="";
				// A running playback is stopped first, as its timer reads the list cleared here.
				playStatus=0;
				btnHistoryPlay.setEnabled(true);
				stopHistory();
				mHistoryDatas.clear();
				layPlay.setVisibility(View.GONE);
 		    	handler.sendEmptyMessage(5);
 		    	rltLoading.setVisibility(View.VISIBLE);
			}
		});
		
		abuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
			
		});
		abuilder.show();
	}
	
	
   /**
    * Returns today's date shifted by i days as yyyy-MM-dd with a trailing space, so -1 gives
    * yesterday.
    */
   private String getStringDate(int i) {
		 Calendar cal=Calendar.getInstance();
		 cal.add(Calendar.DATE, i);
	     SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd ");
	     return df.format(cal.getTime());
	   }  

	 /**
	  * Returns the current time shifted by i hours as yyyy-MM-dd HH:mm:ss. With -3 at 10:00:00 the
	  * result ends in 07:00:00, and Calendar moves the date back when the shift crosses midnight.
	  */
	 private String getStringDateTime(int i) {
		 Calendar cal=Calendar.getInstance();
		 cal.add(Calendar.HOUR_OF_DAY, i);
	     SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	     return df.format(cal.getTime());
	   }  

	 
     /**
      * Activity calls this only the first time an id is shown; the dialog is then reused, and
      * onPrepareDialog refreshes its values before each showing.
      */
     @Override  
     protected Dialog onCreateDialog(int id) {  
         switch (id) {  
         case DATE_DIALOG_ID:  
             return  new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay) ;  
         case TIME_DIALOG_ID01:  
             // Both time ids share one listener. currentTIME_DIALOG_ID, set just before
             // showDialog, tells it which button to fill.
             return  new TimePickerDialog(this, mTimeSetListener, mHour, mMinute,true) ;  
         case TIME_DIALOG_ID02:  
             return  new TimePickerDialog(this, mTimeSetListener, mHour, mMinute,true) ;  
  
         case 8:
             if (dialog == null) {
                 dialog = ProgressDialog.show(HistoryViewActivity.this, "", "",true);
             }
             dialog.setCancelable(true);
             dialog.setMessage("正在查找 ...");
         	break;
         }  
         return   null ;  
     }  

  
     /**
      * Resets each reused picker to the last chosen values. Both time dialogs therefore open at
      * the latest pick, whichever button it came from.
      */
     @Override  
     protected void onPrepareDialog( int id, Dialog dialog) {  
         switch (id) {  
         case DATE_DIALOG_ID:  
             ((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);  
             break ;  
         case  TIME_DIALOG_ID01:  
             ((TimePickerDialog) dialog).updateTime(mHour, mMinute);  
             break ;  
         case  TIME_DIALOG_ID02:  
             ((TimePickerDialog) dialog).updateTime(mHour, mMinute);  
             break ;  
         }  
     }  
  
     /**
      * A picked date replaces the stored year, month and day and rewrites the date button at once.
      */
     private DatePickerDialog.OnDateSetListener mDateSetListener =  
         new  DatePickerDialog.OnDateSetListener() {  
  
         public void onDateSet(DatePicker view, int year,  
                 int monthOfYear, int dayOfMonth) {  
             mYear = year;  
             mMonth = monthOfYear;  
             mDay = dayOfMonth;  
             updateDisplay();  
         }  
     };  
     //处理时间设置的对话框选择事件   
     private TimePickerDialog.OnTimeSetListener mTimeSetListener =  new TimePickerDialog.OnTimeSetListener() {  
  
         // Only hour and minute change; the seconds keep the value read in onCreate.
         public void onTimeSet(TimePicker view, int hourOfDay, int minute) {  
             mHour = hourOfDay;  
             mMinute = minute;  
             updateTimeDisplay();    
         }  
     };  

    /**
     * Month is zero-based, so mMonth 2 shows as 03 and mMonth 9 as 10. Days below 10 get a leading
     * zero.
     */
    private  void updateDisplay() {  
          btnDate.setText(new StringBuilder().append(mYear).append( "-").  
            append(mMonth <= 8 ? "0" + (mMonth + 1) : (mMonth + 1)).append( "-").  
            append((mDay <= 9 )?"0"+mDay : mDay ).append(""));  
    }  
     //更新时间   
     private  void updateTimeDisplay() {  
    	 // TIME_DIALOG_ID01 and TIME_DIALOG_ID02 are the start and end buttons.
    	 if (currentTIME_DIALOG_ID==TIME_DIALOG_ID01)
    	 {
    		 // The parts are not zero-padded: 8, 5 and 7 give 8:5:7, and that text goes into the
    		 // search string as is.
    		 btnStarTime.setText(new StringBuilder().append(mHour).append( ":").  //钟
    	            append(mMinute ).append( ":").               //分
    	            append(mSecond).append(""));                 //秒
    	 }
    	 if (currentTIME_DIALOG_ID==TIME_DIALOG_ID02)
    	 {
    		 btnEndTime.setText(new StringBuilder().append(mHour).append( ":").  //钟
                append(mMinute ).append( ":").               //分
                append(mSecond).append(""));                 //秒		
    	 }
    }  	 
     
     //初始化GPS

	   private void initProvider() {  
	        // Picks the best enabled provider for fine, low-power fixes. getBestProvider with
	        // enabledOnly true can return null, hence the check before reading a last known fix
	        // into locationperson.
	        locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE); 
	        locManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);  
	    	Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);
			criteria.setPowerRequirement(Criteria.POWER_LOW);
			 //获取最好服务->获取位置提供器->获取最后一次更新位置信息
			bestProvider = locManager.getBestProvider(criteria, true);
	
			  // With neither fine nor coarse location permission granted, a toast is the only
			  // effect.
			  if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			 
				  ToastUtil.showToast(this, "定位功能被禁止");
			}
			else
			{
			   if (bestProvider !=null)   locationperson=locManager.getLastKnownLocation(bestProvider);
			}
			return;
	
	  }
	
	   //检查定位是否开启

	   private void openGPS() {  
	        // Returns at once whether or not GPS or network positioning is enabled; it only reads
	        // the provider states.
	        if (locManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)     
	                || locManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {      
	            return ;     

	        }    
	 }    
	   
	   //移动地图屏幕中心
	   private void setMapCenter(LatLng pp) {		 
		   // Zoom is read first, so re-centring keeps the user's zoom. The animation runs only
		   // when the map exists, and an exception from it is ignored.
		   if (mapBaidu!=null )  zoomlevel = mapBaidu.getMapStatus().zoom;  //读取当前地图缩放比例 
		   MapStatusUpdate u2 = MapStatusUpdateFactory.newMapStatus(new  MapStatus.Builder()
		   .target(pp).zoom(zoomlevel).build());    
		   try
			{  
		   	if ( mapBaidu!=null)  mapBaidu.animateMapStatus(u2);
			}
			catch(Exception ex)
			{

			}finally{}		
	   }
	   
	@Override
	protected void onDestroy() {
		super.onDestroy();		
		mapOpen=false;
		// Playback is stopped so the timer thread stops using the map once the activity is gone.
		stopHistory();
        try
        {
    		if (mMapView != null)
     			mapBaidu=null;   	
         	
        }catch(Exception e)
        {
        }
        finally
        {
        }
	}
	@Override
	protected void onPause() {
		super.onPause();		
		mapOpen=false;
		// Stops the timer without changing playStatus or playIndex.
		stopHistory();
        try
        {
    		if (mMapView != null)
     			mMapView.onPause();	
         	
        }catch(Exception e)
        {
        }
        finally
        {

        }
        Bugtags.onPause(this);
	}
	
  	@Override 
	protected void onResume() { 		
		super.onResume(); 
		try{
	       	// The device id arrives inside a Bundle extra named deviceid, and a missing value
	       	// becomes -1. A non-numeric id makes parseInt throw; the catch absorbs it, leaving
	       	// mdeviceInfo unchanged and skipping the map resume.
	       	Bundle bundle = getIntent().getBundleExtra("deviceid");
	    	String sdeviceid ="-1";
	    	sdeviceid = StringUtil.getStringFromBundle(bundle, "deviceid", "-1");
		    mdeviceid=sdeviceid;
		    mdeviceInfo =ashare.getCurrentDeviceInfo(Integer.parseInt(mdeviceid));

           if (mMapView != null) mMapView.onResume();
           mapOpen=true; 
		}
		catch(Exception ep){}
	    finally{}
        Bugtags.onResume(this);
       
	} 
  	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Bugtags.onDispatchTouchEvent(this, ev);  // 放在 super.dispatchTouchEvent(ev) 之前
		return super.dispatchTouchEvent(ev);
	}

    //访问http服务，读取历史轨迹数据
    class LoadDeviceHistoryDataTask extends AsyncTask<String, Integer, String>{
        /**
         * Fetches one page on a background thread. The reply is parsed in onPostExecute on the UI
         * thread, which is where mHistoryDatas is appended.
         */
        @Override
        protected String doInBackground(String... params)
        {
          btaskrun=true;
          // The method name and the '$'-joined parameters go to the web service, and a null result
          // is treated below as a network error.
          return HttpWebServicesPost.GetFromWsData(params[0],params[1]);
        }
        /**
         * A reply is used only if it contains DeviceHistoryViewGet and braces and its errmsg is
         * empty. Any other reply ends the search silently, with the button already re-enabled.
         */
        @SuppressLint("LongLogTag")
        @Override
        protected void onPostExecute(String result){

         super.onPostExecute(result);
         // Every reply, a failed or unexpected one too, allows the next search; a further page
         // shows the overlay and disables the button again below.
         btnFind.setEnabled(true);
         rltLoading.setVisibility(View.GONE);
         if(result==null) {
        	 ToastUtil.showErrorToast(getApplicationContext(), getApplicationContext().getString(R.string.errorstate) + " : " + getApplicationContext().getString(R.string.networderror));
           return;
         }    
         Log.i("LoadDeviceHistoryDataTask",result);

          btaskrun=false;
 	      if (!result.contains("DeviceHistoryViewGet")) return;
	      if (!result.contains("{") || !result.contains("}") ) 
	      {
	    	  return;
	      }
	      
	      JSONObject jo = null;
	      String err=null;
	      int rowCount=0;
	      JSONArray jsonarray =null;
	      try {
              jo = new JSONObject(result);	
              err =jo.getString("errmsg");   	     
  	      
  	        } catch (JSONException e) {   
           e.printStackTrace();

  	    }  
	      
	      // An empty errmsg means success. total then decides between reading rows and finishing.
	      if(err!=null && err.length()==0)	      
	      { 
	    	  try {
	    		  rowCount =jo.getInt("total"); 
	    	  } catch (JSONException e) {
	    		  e.printStackTrace();
	    	  } 
	    	  if (rowCount>0)
	    	  {  
	    	      try {
	    			   jsonarray = jo.getJSONArray("rows");
		                	for (int i=0;i<jsonarray.length();i++)
		                  {  
		                     JSONObject oo= null;
		                     oo= jsonarray.getJSONObject(i);  
		                     HistoryInfo hinfo=new HistoryInfo();
		                     hinfo.setLocation_time(oo.getString("location_time"));
		                     // Each row overwrites lastStartTime2, so it ends as the last row's
		                     // time, which is the start of the next page's request.
		                     lastStartTime2=hinfo.getLocation_time();
		                     hinfo.setReal_x(Double.parseDouble(oo.getString("real_x")));
		                     hinfo.setReal_y(Double.parseDouble(oo.getString("real_y")));
		                     // An empty def_x or def_y falls back to real_x or real_y. The def
		                     // values are what the map draws.
		                     if (oo.getString("def_x").length() >0) hinfo.setDef_x(Double.parseDouble(oo.getString("def_x")));
		                     else hinfo.setDef_x(Double.parseDouble(oo.getString("real_x")));
		                     if (oo.getString("def_y").length() >0) hinfo.setDef_y(Double.parseDouble(oo.getString("def_y")));
		                     else hinfo.setDef_y(Double.parseDouble(oo.getString("real_y")));
		                     hinfo.setSpeed(Integer.parseInt(oo.getString("speed")));
		                     hinfo.setDirection(Integer.parseInt(oo.getString("dirction")));
		                     mHistoryDatas.add(hinfo);
		                  }
			              int vCount=jsonarray.length();
			              // A page of 30 or more rows asks for the next one. For example, pages of
			              // 30, 30 and 12 rows make three requests and draw 72 points; fewer than
			              // 30 rows ends the loop and draws the track.
			              if (vCount>=30)
			              {
			            	  rltLoading.setVisibility(View.VISIBLE);
			            	  btnFind.setEnabled(false);
			            	  handler.sendEmptyMessage(5);
			              }
			              else
			              {
								layPlay.setVisibility(View.VISIBLE);
			            	  proE.setProgress(0);	
			            	  updateDeviceFirstLocation();
			            	  btnFind.setEnabled(true);
			            	  rltLoading.setVisibility(View.GONE);
			              }

    	      } catch (JSONException e) {
    		    e.printStackTrace();
    	      }
	    	  }
	    	  else
	    	  {
							// A total of 0 also ends paging. Rows from earlier pages are still
							// drawn, and the toast appears only when no page returned any row.
							layPlay.setVisibility(View.VISIBLE);
	    		  		updateDeviceFirstLocation();
	    		  		proE.setProgress(0);	
		            	  btnFind.setEnabled(true);
		            	  rltLoading.setVisibility(View.GONE);
		            	  if (mHistoryDatas.size()<=0)
		            		  ToastUtil.showErrorToast(HistoryViewActivity.this, "车辆停止.");
	    	  }
	      }
        }       
        @Override
        protected void onPreExecute() {
	        super.onPreExecute();
        }
    }
    
 
        

    /**
     * Redraws the whole track from mHistoryDatas after clearing the map: start and end markers, a
     * blue line, and the tracking marker at the first point, which playback then moves. It is
     * called only once paging has ended, so it sees every row. Any exception is dropped silently;
     * a null mdeviceInfo, for one, stops it before the tracking marker is added.
     */
    private void updateDeviceFirstLocation()
    {
		try{
		    // The map view and map are looked up here too, in case they were not ready when
		    // message 1 built the fragment.
		    if  (mMapView==null) mMapView=mapBaiduFra.getMapView();
		    if (mapBaidu==null && mMapView!=null) mapBaidu=mMapView.getMap();        
		    if (mapBaidu==null || mMapView==null)  return;
			mapBaidu.clear();
		    zoomlevel = mapBaidu.getMapStatus().zoom;   

		    // Tapping any marker shows its title, the location time, in an info window at the
		    // marker with a y offset of 20. Returning true marks the tap as handled.
		    mapBaidu.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
					// Marker被点击时回调的方法
					// 若响应点击事件，返回true，否则返回false
					// 默认返回false
					@Override
					public boolean onMarkerClick(Marker marker) {
						 LatLng ll = marker.getPosition();
						 TextView locationTv = new TextView(getApplicationContext());
						 locationTv.setText(marker.getTitle());
						 locationTv.setTextColor(Color.BLUE);
						 mInfoWindow = new InfoWindow(locationTv, ll, 20);						
						 mapBaidu.showInfoWindow(mInfoWindow);
						return true;
					}
				});
		  if (mHistoryDatas.size() >= 1) {
				 List<LatLng> points = new ArrayList<LatLng>();
			
				 for (int i=0;i<mHistoryDatas.size();i++)
			     {
				    HistoryInfo hinfo = mHistoryDatas.get(i);
				    LatLng ltf = new LatLng(hinfo.getDef_y(), hinfo.getDef_x());
				    points.add(ltf);
				    // With a single record, the start and end markers sit on the same point.
				    if (i==0)
                    {
            			OverlayOptions oos = new MarkerOptions().position(ltf).icon(bdStart).zIndex(9).draggable(false).title(hinfo.getLocation_time());
            			mTrackingMarkerStart = (Marker) (mapBaidu.addOverlay(oos));
            		}
				    if (i==mHistoryDatas.size()-1)
                    {
                    	OverlayOptions oos = new MarkerOptions().position(ltf).icon(bdEnd).zIndex(9).draggable(false).title(hinfo.getLocation_time());
        				mTrackingMarkerEnd = (Marker) (mapBaidu.addOverlay(oos));
        			}
				 }
			// The line is added only when there are at least two points to join.
			if (points.size() >= 2) {			    
					OverlayOptions ooPolyline = new PolylineOptions().width(6).color(Color.BLUE).points(points).visible(true);
					mapBaidu.addOverlay(ooPolyline);
			}
			
			if (mHistoryDatas.size() >= 1) {
				 HistoryInfo hinfo = mHistoryDatas.get(0);
				 LatLng pp = new LatLng(hinfo.getDef_y(), hinfo.getDef_x());
				 BitmapDescriptor bm = null; 

		      	// Subordinate type 2 uses the motor icon; any other value uses the car icon.
		      	if (mdeviceInfo.getSubordinate_type().equals("2"))
		      	{
		      		bm =bdMtoOnline;
		      	}
		      	else
		      	{
		      		bm =bdCarOnline;
		      	}					 
                // Anchored at its centre and rotated as in updateCenter, e.g. direction 90 gives
                // 270.
                OverlayOptions oo = new MarkerOptions().position(pp).icon(bm).zIndex(9).draggable(false).title(hinfo.getLocation_time()).anchor(0.5f, 0.5f).rotate(360-Float.valueOf(hinfo.getDirection()));
   	            mTrackingMarkers = (Marker) (mapBaidu.addOverlay(oo));
				    
			    setMapCenter(pp);
			    // Stored as center, so later re-centring on this activity starts from the track's
			    // first point.
			    center=pp;
			}			  
		 }     		
		}catch(Exception ex)
		{
			
		}
		finally{
			
		}      
    }
    /**
     * Start time for the next page request. The empty literal means the next request starts at
     * mStartTime.
     */
    private String  lastStartTime2="";
    /**
     * Set true when a request starts in the background, and false once a non-null reply arrives.
     */
    private boolean btaskrun=false;	
}
