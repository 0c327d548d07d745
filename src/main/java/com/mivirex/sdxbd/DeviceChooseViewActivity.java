/*
 * Shows the device list from the application-wide AppShare for the user to pick devices, with a
 * keyword box and total, online and offline filters. Every change, whether typing, a filter tap, a
 * row tap, select-all or a tracking refresh, is turned into a Handler message so the work runs in
 * order on the main thread. Message 1 rebuilds the filtered list and its adapter, 2 recounts
 * online and offline, and 3 redraws the rows before recounting. Selection flags live on the shared
 * DeviceInfo entries, not on the filtered copies. The top-right button fetches the latest tracking
 * for all devices and writes it back into those shared entries.
 */
package com.mivirex.sdxbd;

import android.annotation.SuppressLint;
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
import android.widget.Toast;

import com.mivirex.sdxbd.Adapter.ItemDeviceChooseAdapter;
import com.mivirex.sdxbd.Unit.ToastUtil;
import com.mivirex.sdxbd.db.DeviceInfo;
import com.mivirex.sdxbd.db.HttpWebServicesPost;
import com.mivirex.sdxbd.db.TrackingInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every lookup goes through ashare.getmDeviceInfo(), so selection and online state changed here
 * are seen by any other screen reading the same AppShare.
 */
public class DeviceChooseViewActivity extends BaseActivity {
    protected static final String TAG = "DeviceChooseViewActivity";
    private AppShare ashare;
    private ItemDeviceChooseAdapter itemDeviceAdapter;
    /**
     * Holds the rows the ListView is showing. After refreshDevicesData it is whatever list
     * getmDeviceInfo returns; after message 1 it is a new list holding the matching shared
     * entries.
     */
    List<DeviceInfo> findLists = new ArrayList<DeviceInfo>();//适配器资源
    private Button btnTopReturn,btTopRight,btTopAllSelect;
    private EditText edtKeyword;
    private ListView lvDevices;
    private LinearLayout btnTotalNumber,btnOnlineNumber,btnOfflineNumber;
    private TextView lblTotalNumber,lblOnlineNumber,lblOfflineNumber;
    /**
     * Any value other than 0, 1 or 2 makes message 1 add no rows.
     */
    private int iFilterType = 0; // 0:all 1:online 2:offline
    /**
     * Flips on each select-all tap and is the value written to every visible, unexpired device.
     */
    private boolean bAllSelect = false;
    /**
     * Filled from AppShare just before each tracking request and only used to build that request's
     * ID string.
     */
    private ArrayList<String> deviceIDs = new ArrayList<String>();
    /**
     * Built with no Looper argument, so it is bound to the thread that creates the activity, the
     * main thread. Background results and clicks can therefore touch views only by sending it a
     * message.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler()
    {
        @SuppressLint("DefaultLocale")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                // Rebuilds the visible rows from the whole shared list using both the keyword and
                // iFilterType, then swaps in a fresh adapter.
                case 1:
                    try
                    {
                        // Trimming and lowercasing make the match case-insensitive. For example,
                        // typing " AB12 " matches a plate "xab123" or a SIM number containing
                        // "AB12".
                        String sKeyword = edtKeyword.getText().toString().trim().toLowerCase();

                        // A new list is made, not a cleared one, so the list the old adapter holds
                        // is left as it was.
                        findLists = new ArrayList<DeviceInfo>();
                        int i = 0;
                        int iSize = ashare.getmDeviceInfo().size();
                        // An empty keyword skips text matching, so the else branch applies only
                        // the online or offline filter.
                        if(sKeyword.length()>0)
                        {
                            for (i=0; i < iSize ; i++)
                            {
                                // A device matches if any one of plate, device number, SIM card or
                                // brand contains the keyword.
                                if ( (ashare.getmDeviceInfo().get(i).getLicenseplate().toLowerCase().contains(sKeyword)) ||
                                        (ashare.getmDeviceInfo().get(i).getDeviceno().toLowerCase().contains(sKeyword)) ||
                                        (ashare.getmDeviceInfo().get(i).getSimcard().toLowerCase().contains(sKeyword)) ||
                                        (ashare.getmDeviceInfo().get(i).getBrand().toLowerCase().contains(sKeyword)))
                                {
                                    if ( iFilterType == 0)
                                    {
                                        findLists.add(ashare.getmDeviceInfo().get(i));
                                    }
                                    else if (iFilterType == 1)
                                    {
                                        if (ashare.getmDeviceInfo().get(i).isOnline())
                                        {
                                            findLists.add(ashare.getmDeviceInfo().get(i));
                                        }
                                    }
                                    else if (iFilterType == 2)
                                    {
                                        if ( !ashare.getmDeviceInfo().get(i).isOnline())
                                        {
                                            findLists.add(ashare.getmDeviceInfo().get(i));
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            for (i=0; i < iSize ; i++)
                            {
                                if ( iFilterType == 0)
                                {
                                    findLists.add(ashare.getmDeviceInfo().get(i));
                                }
                                else if (iFilterType == 1)
                                {
                                    if (ashare.getmDeviceInfo().get(i).isOnline())
                                    {
                                        findLists.add(ashare.getmDeviceInfo().get(i));
                                    }
                                }
                                else if (iFilterType == 2)
                                {
                                    if ( !ashare.getmDeviceInfo().get(i).isOnline())
                                    {
                                        findLists.add(ashare.getmDeviceInfo().get(i));
                                    }
                                }
                            }
                        }

                        // A new adapter is needed because findLists now refers to a different list
                        // object than the one the current adapter was built with.
                        itemDeviceAdapter = new ItemDeviceChooseAdapter(DeviceChooseViewActivity.this,findLists);
                        lvDevices.setAdapter(itemDeviceAdapter);
                    }
                    catch(Exception e)
                    {
                        // Any exception, for example from a null field in the matching test, ends
                        // the rebuild here. The list view then keeps its previous adapter.
                        e.printStackTrace();
                    }
                    break;
                // Redraws the rows after selection flags change, then runs on into case 2 so the
                // counters are refreshed as well.
                case 3:
                    itemDeviceAdapter.notifyDataSetChanged();
                    // falls through to refresh the counters as well
                case 2:
                    // Counts always cover the whole shared list, whatever the keyword or filter,
                    // so the three numbers stay fixed while filtering.
                    int iTotal = 0;
                    int iOnline = 0;
                    int iOffLine = 0;
                    int i=0;
                    int iSize = ashare.getmDeviceInfo().size();
                    for(i=0;i<iSize;i++)
                    {
                        if (ashare.getmDeviceInfo().get(i).isOnline() == true){
                            iOnline += 1;
                        }
                        else
                        {
                            iOffLine += 1;
                        }
                    }
                    // Every device counts as either online or offline. With 5 devices of which 3
                    // are online, the labels read 5, 3 and 2.
                    iTotal = iOnline+iOffLine;

                    lblTotalNumber.setText(iTotal + "");
                    lblOnlineNumber.setText(iOnline+"");
                    lblOfflineNumber.setText(iOffLine+"");
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_choose_view);
        // The application object must be an AppShare, otherwise this cast throws and the screen
        // cannot open.
        ashare=(AppShare)getApplicationContext();
        iFilterType = 0;

        btnTopReturn = (Button)findViewById(R.id.btTopReturn);
        btnTopReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btTopRight = (Button)findViewById(R.id.btTopRight);
        btTopRight.setOnClickListener(new AdapterView.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refreshes the online state and last position of every device from the web
                // service.
                getTrackingData();
            }
        });

        btTopAllSelect = (Button)findViewById(R.id.btTopAllSelect);
        btTopAllSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button shows "选择" while the next tap will clear the selection and "全选" while
                // it will select all.
                bAllSelect = !bAllSelect;
                if (bAllSelect)
                {
                    btTopAllSelect.setBackgroundResource(R.drawable.selected);
                    btTopAllSelect.setText("选择");
                }
                else
                {
                    btTopAllSelect.setBackgroundResource(R.drawable.selected_circle);
                    btTopAllSelect.setText("全选");
                }

                // Only the rows currently shown are affected, so select-all works on the filtered
                // result.
                if ( findLists.size() >= 0) {
                    int iFit = findLists.size();
                    int iR = 0,iDev = 0,iCnt = 0;
                    for(iR=0;iR<iFit;iR++){
                        DeviceInfo devInfo = findLists.get(iR);
                        iCnt = ashare.getmDeviceInfo().size();
                        for(iDev=0;iDev<iCnt;iDev++){
                            try {
                                // Each visible row is matched to its shared entry by device ID.
                                // Expired devices are skipped and keep their selection.
                                if ((devInfo.getDeviceid()==ashare.getmDeviceInfo().get(iDev).getDeviceid()) && (!devInfo.isExpired()))
                                {
                                    ashare.getmDeviceInfo().get(iDev).setbSelect(bAllSelect);
                                    break;
                                }
                                else
                                {
                                    if ((devInfo.getDeviceid()==ashare.getmDeviceInfo().get(iDev).getDeviceid()) && (!devInfo.isExpired()))
                                    {
                                        if (ashare.getmDeviceInfo().get(iDev).isbSelect())
                                        {
                                            ashare.getmDeviceInfo().get(iDev).setbSelect(false);
                                        }
                                    }
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                                break;
                            }

                        }
                    }
                    // Message 3 both redraws the rows and recounts the numbers.
                    handler.sendEmptyMessage(3);
                }
            }
        });

        edtKeyword = findViewById(R.id.edtKeyword);
        edtKeyword.addTextChangedListener(new TextWatcher() {
            @Override
            @SuppressLint("LongLogTag")
            public void afterTextChanged(Editable arg0) {
                Log.d( TAG,  "afterTextChanged" );
            }

            @Override
            @SuppressLint("LongLogTag")
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
                Log.d( TAG,  "beforeTextChanged" );
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Each keystroke sends one rebuild. Messages queue, so fast typing runs several
                // rebuilds in order, each reading the current text.
                handler.sendEmptyMessage(1);
            }

        });

        lblTotalNumber = (TextView)findViewById(R.id.lblTotalNumber );
        lblOnlineNumber = (TextView)findViewById(R.id.lblOnlineNumber );
        lblOfflineNumber = (TextView)findViewById(R.id.lblOfflineNumber );

        btnTotalNumber = (LinearLayout)findViewById(R.id.lltTotalNumber );
        btnOnlineNumber = (LinearLayout)findViewById(R.id.lltOnlineNumber );
        btnOfflineNumber = (LinearLayout)findViewById(R.id.lltOfflineNumber );
        btnTotalNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each counter panel sets the filter and rebuilds the list with the current
                // keyword.
                iFilterType = 0;
                handler.sendEmptyMessage(1);
            }
        });

        btnOnlineNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iFilterType = 1;
                handler.sendEmptyMessage(1);
            }
        });

        btnOfflineNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iFilterType = 2;
                handler.sendEmptyMessage(1);
            }
        });

        // Selections are cleared only on the first visit. Clearing the flag keeps them when the
        // screen is opened again.
        if (ashare.isFirstSearch())
        {
            int iCount = ashare.getmDeviceInfo().size();
            int i=0;
            for(i=0;i<iCount;i++) {
                ashare.getmDeviceInfo().get(i).setbSelect(false); // 清空他们选择的状态
            }
            ashare.setFirstSearch(false);
        }

        lvDevices = (ListView)findViewById(R.id.lvDevices);
        lvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i comes from the adapter built on findLists, so it indexes findLists
                // and not the shared list.
                if (findLists.size() >= 0) {
                    if ( i >= 0 ) {
                        DeviceInfo devInfo = findLists.get(i);
                        // Expired devices cannot be selected. Tapping one only shows a toast.
                        if (devInfo.isExpired() == false) {
                            int iCount = ashare.getmDeviceInfo().size();
                            try {
                                for (int x = 0; x < iCount; x++) {
                                    // The tap toggles the shared entry with the same device ID, so
                                    // the selection survives filtering and list rebuilds.
                                    if (ashare.getmDeviceInfo().get(x).getDeviceid() == devInfo.getDeviceid()) {
                                        if (ashare.getmDeviceInfo().get(x).isbSelect()) {
                                            ashare.getmDeviceInfo().get(x).setbSelect(false);
                                        } else {
                                            ashare.getmDeviceInfo().get(x).setbSelect(true);
                                        }
                                        break;
                                    }
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                            // Sent even if the loop threw, so the rows and counters are redrawn
                            // from whatever state was reached.
                            handler.sendEmptyMessage(3);
                        } else {
                            // Tells the user the device's service period has ended and that they
                            // should contact the provider.
                            Toast.makeText(getBaseContext(), "你的设备服务日期已到期，暂时不能提供服务。如有问题请与提供商进行联系", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
        // Must run after lvDevices is assigned, because it sets the adapter on it.
        refreshDevicesData();
        // The counter labels are found earlier in onCreate, so they exist by the time this message
        // is handled.
        handler.sendEmptyMessage(2);
    }

    /**
     * Shows the shared list with no keyword or filter applied. It is only called once, when the
     * screen opens.
     */
    private void refreshDevicesData()
    {
        findLists = ashare.getmDeviceInfo();
        itemDeviceAdapter = new ItemDeviceChooseAdapter(this,findLists);
        lvDevices.setAdapter(itemDeviceAdapter);
    }


    /**
     * Builds a comma-separated ID list and runs the tracking request off the main thread.
     */
    private void getTrackingData()
    {
        LoadDeviceTrackDataTask taskTrack = new LoadDeviceTrackDataTask();
        deviceIDs = ashare.getAllDeivceIDs();
        String sIDs = "";
        for(int i=0;i<deviceIDs.size();i++)
        {
          // The first ID gets no leading comma. IDs "7", "12" and "30" become "7,12,30".
          if ( sIDs.length() <= 0) {
              sIDs = deviceIDs.get(i).toString();
          }
          else {
              sIDs += ","+deviceIDs.get(i).toString();
          }
        }
        // The "$" is appended to every ID string, so with no devices the second argument is just
        // "$".
        taskTrack.execute("xbd_DeviceInfoGetTracking", sIDs + "$" );
    }

    /**
     * Writes one tracking row into the shared entry with the matching ID and copies its online
     * flag. A row whose ID matches no device is ignored.
     */
    private void setTrackingData(int iDeviceID,TrackingInfo lastTracking){
        int iCount = ashare.getmDeviceInfo().size();
        int i;
        for(i=0;i<iCount;i++){
            if (ashare.getmDeviceInfo().get(i).getDeviceid() == iDeviceID)
            {
                ashare.getmDeviceInfo().get(i).setLastTrackingInfo(lastTracking);
                ashare.getmDeviceInfo().get(i).setOnline(lastTracking.isOnline());
                break;
            }
        }
    }

    /**
     * The web call runs in doInBackground. onPostExecute runs on the main thread, so it can change
     * the shared list and send handler messages.
     */
    class LoadDeviceTrackDataTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... param) {
            // param[0] is the service method name and param[1] the "$"-ended ID string built in
            // getTrackingData.
            return HttpWebServicesPost.GetFromWsData(param[0], param[1]);
        }
        //onPostExecute方法用于在执行完后台任务后更新UI,显示结果
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null result is treated as a network failure. An error toast is shown and nothing
            // is changed.
            if(result == null ){
                //网络错误
                ToastUtil.showErrorToast(getApplicationContext(),getApplicationContext().getString(R.string.errorstate)+" : "+getApplicationContext().getString(R.string.networderror));
                return;
            }
            Log.i("LoadDeviceTrackDataTask", result);
            // Any reply not naming DeviceTrackingViewGet is ignored without notice.
            if (result.contains("DeviceTrackingViewGet") == false) {
                return;
            }
            String sError = "";
            // A reply without braces is not parsed as JSON and is dropped.
            if (result.contains("{") && result.contains("}")) {
                JSONObject jsonObj = null;
                try {
                    // 提取json数据
                    jsonObj = new JSONObject(result);
                    // A non-empty errmsg, or the message of a parse error, makes sError non-empty
                    // and skips all updates below.
                    sError = jsonObj.getString("errmsg");
                }catch (JSONException e)
                {
                    e.printStackTrace();
                    sError = e.getMessage();
                }
                if ( sError.length() == 0) {
                    int iTotal = 0;
                    try{
                        // If total is missing, iTotal stays 0. The rows are then skipped, but the
                        // list and counters are still refreshed.
                        iTotal = jsonObj.getInt("total");
                    }catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    if (iTotal > 0)
                    {
                        try {
                            JSONArray arry = jsonObj.getJSONArray("rows");
                            int i = 0;
                            for (i = 0; i < arry.length(); i++) {
                                JSONObject childJSONObject = arry.getJSONObject(i);
                                // Every field is read with getString and parsed, so each one must
                                // be present and hold a numeric string where a number is parsed.
                                int iDeviceID = Integer.parseInt(childJSONObject.getString("deviceid"));
                                TrackingInfo tInfo = new TrackingInfo();
                                tInfo.setLocation_time(childJSONObject.getString("location_time")); //位置时间
                                tInfo.setReal_x(Double.parseDouble(childJSONObject.getString("real_x"))); //真实实时经度
                                tInfo.setReal_y(Double.parseDouble(childJSONObject.getString("real_y"))); //真实实时纬度
                                tInfo.setDef_x(Double.parseDouble(childJSONObject.getString("def_x"))); //偏差后实时经度
                                tInfo.setDef_y(Double.parseDouble(childJSONObject.getString("def_y"))); //偏差后实时纬度
                                tInfo.setSpeed(Integer.parseInt(childJSONObject.getString("speed"))); //移动速度
                                tInfo.setDirection(Integer.parseInt(childJSONObject.getString("dirction"))); //方向
                                tInfo.setStatus(childJSONObject.getString("status"));
                                // Only the value 1 counts as online. Any other integer marks the
                                // device offline.
                                tInfo.setOnline(Integer.parseInt(childJSONObject.getString("is_online")) == 1);
                                tInfo.setLocation(childJSONObject.getString("location"));
                                // Rows are applied one at a time. A JSONException or a value
                                // that is not a number (a device with no fix yet) stops the
                                // remaining rows, but rows already applied stay.
                                setTrackingData(iDeviceID, tInfo);
                            }
                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    // The list is rebuilt before the counters are recounted, so both reflect the
                    // new online states.
                    handler.sendEmptyMessage(1);
                    handler.sendEmptyMessage(2);
                }
            } else {
                return;
            }
        }

        //onPreExecute方法用于在执行后台任务前做一些UI操作
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }


}
